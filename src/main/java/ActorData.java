/**
 * Decodes one actor record from a byte array into fields. parse() reads a type id, a kind byte and
 * a packed header byte whose low three bits pick a variable-size payload. It then reads a fixed
 * block at constant offsets past that payload, and finally an optional list of frame records.
 * Shorts are read through GameCanvas.readShortAt. Only fields on the path taken are written, so a
 * reused instance keeps older values everywhere else.
 */
public class ActorData {
	short typeId;
	byte group;
	byte tier;
	byte mode;
	byte[] byteValues;
	short[] shortValues;
	short[] extra;
	byte reserved;
	byte kind;
	short cost;
	short respawnDelay;
	short valueC;
	byte level;
	byte loopStart;
	short[] idxTable = new short[4];
	byte[] flagBytes = new byte[4];
	short[] levels = new short[5];
	short[] altLevels = new short[5];
	byte stateA;
	byte stateB;
	byte stateC;
	byte stateD;
	byte stateE;
	short offsetX;
	short offsetY;
	byte typeFlag;
	short[] tableA = new short[8];
	short[] tableB = new short[8];
	byte[] codes = new byte[3];
	short[] pairs = new short[2];
	short[] ranges = new short[6];
	short[] altRanges = new short[6];
	byte lastFlag;
	short[] hitBoxes = new short[6];
	short[] hurtBoxes = new short[6];
	byte[] frameBytes;
	byte[] frameAux;
	short[] frameIds;

	public void parse(byte[] data, int offset) {
		// A negative offset marks a missing record: typeId becomes -1 and every other field keeps
		// its previous value.
		if (offset < 0) {
			typeId = -1;
			return;
		}

		typeId = GameCanvas.readShortAt(data, offset);
		offset += 2;
		kind = data[offset];
		offset++;

		// The header byte packs group in bits 6-7, tier in bits 3-5 and mode in bits 0-2, so 0xD5
		// gives group 3, tier 2 and mode 5. offset is left on this byte, so each case reads from
		// offset + 1.
		group = (byte) ((data[offset] & 0xC0) >> 6);
		tier = (byte) ((data[offset] >> 3) & 0x07);
		mode = (byte) (data[offset] & 0x07);
		// Modes 6 and 7 carry no payload; modes 3 and 4 leave shortValues as they were, and mode 5
		// leaves byteValues as they were.
		switch (mode) {
		case 0: {
			byteValues = new byte[3];
			shortValues = new short[3];

			for (int index = 0; index < byteValues.length; index++) {
				byteValues[index] = data[offset + 1 + index];
			}
			offset += 3;

			for (int index = 0; index < shortValues.length; index++) {
				shortValues[index] = GameCanvas.readShortAt(data, offset + 1 + index * 2);
			}
			offset += 6;
			break;
		}
		case 1: {
			byteValues = new byte[3];
			shortValues = new short[3];
			for (int index = 0; index < shortValues.length; index++) {
				shortValues[index] = GameCanvas.readShortAt(data, offset + 1 + index * 2);
			}
			offset += 6;

			for (int index = 0; index < byteValues.length; index++) {
				byteValues[index] = data[offset + 1 + index];
			}
			offset += 3;
			break;
		}
		case 2: {
			byteValues = new byte[1];
			shortValues = new short[1];
			byteValues[0] = data[offset + 1];
			shortValues[0] = GameCanvas.readShortAt(data, offset + 2);
			offset += 3;
			break;
		}
		case 3:
		case 4: {
			byteValues = new byte[3];
			for (int index = 0; index < byteValues.length; index++) {
				byteValues[index] = data[offset + 1 + index];
			}
			offset += 3;
			break;
		}
		case 5: {
			shortValues = new short[1];
			shortValues[0] = GameCanvas.readShortAt(data, offset + 1);
			offset += 2;
			break;
		}
		}

		// offset + 1 is now the first byte after the payload, so for mode 0 the fixed block starts
		// ten bytes past the header byte.
		extra = new short[3];
		reserved = 0;
		cost = GameCanvas.readShortAt(data, offset + 1);
		respawnDelay = GameCanvas.readShortAt(data, offset + 3);
		valueC = GameCanvas.readShortAt(data, offset + 5);
		level = data[offset + 7];
		loopStart = data[offset + 8];
		for (int index = 0; index < idxTable.length; index++) {
			idxTable[index] = GameCanvas.readShortAt(data, offset + 9 + index * 2);
		}
		for (int index = 0; index < flagBytes.length; index++) {
			flagBytes[index] = data[offset + 0x11 + index];
		}
		for (int index = 0; index < levels.length; index++) {
			levels[index] = GameCanvas.readShortAt(data, offset + 0x15 + index * 2);
		}
		for (int index = 0; index < levels.length; index++) {
			altLevels[index] = GameCanvas.readShortAt(data, offset + 0x1F + index * 2);
		}
		stateA = data[offset + 0x29];
		stateB = data[offset + 0x2A];
		stateC = data[offset + 0x2B];
		stateD = data[offset + 0x2C];
		stateE = data[offset + 0x2D];
		offsetX = GameCanvas.readShortAt(data, offset + 0x2E);
		offsetY = GameCanvas.readShortAt(data, offset + 0x30);
		typeFlag = data[offset + 0x32];
		for (int index = 0; index < tableA.length; index++) {
			tableA[index] = GameCanvas.readShortAt(data, offset + 0x33 + index * 2);
		}
		for (int index = 0; index < tableB.length; index++) {
			tableB[index] = GameCanvas.readShortAt(data, offset + 0x43 + index * 2);
		}
		for (int index = 0; index < 3; index++) {
			codes[index] = data[offset + 0x53 + index];
		}
		pairs[0] = GameCanvas.readShortAt(data, offset + 0x56);
		pairs[1] = GameCanvas.readShortAt(data, offset + 0x58);
		for (int index = 0; index < ranges.length; index++) {
			ranges[index] = GameCanvas.readShortAt(data, offset + 0x5A + index * 2);
		}
		for (int index = 0; index < altRanges.length; index++) {
			altRanges[index] = GameCanvas.readShortAt(data, offset + 0x66 + index * 2);
		}
		lastFlag = data[offset + 0x72];
		for (int index = 0; index < hitBoxes.length; index++) {
			hitBoxes[index] = GameCanvas.readShortAt(data, offset + 0x73 + index * 2);
		}
		for (int index = 0; index < hurtBoxes.length; index++) {
			hurtBoxes[index] = GameCanvas.readShortAt(data, offset + 0x7F + index * 2);
		}

		// Frame records are read only when typeId is positive; otherwise frameBytes, frameAux and
		// frameIds keep their earlier contents.
		if (typeId > 0) {
			// The count byte is signed, so it must lie between 0 and 127 for this allocation to
			// succeed.
			frameBytes = new byte[data[offset + 0x8B]];
			// When typeId is 16 and bit 1 of GameCanvas.actorIndex is set, the list is emptied
			// even though its count was read.
			if (typeId == 16 && (GameCanvas.actorIndex & 2) != 0) {
				frameBytes = new byte[0];
			}
			frameAux = null;
			frameIds = null;

			if (frameBytes.length > 0) {
				frameAux = new byte[frameBytes.length];
				frameIds = new short[frameBytes.length];

				// Each record is four bytes: a frame byte, an aux byte, then a short, so record 1
				// sits at offset + 0x90 to 0x93.
				for (int index = 0; index < frameBytes.length; index++) {
					frameBytes[index] = data[offset + 0x8C + index * 4];
					frameAux[index] = data[offset + 0x8D + index * 4];
					frameIds[index] = GameCanvas.readShortAt(data, offset + 0x8E + index * 4);
				}
			}
		}
	}
}
