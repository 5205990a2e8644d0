/**
 * Reads little-endian bytes, shorts and ints from a caller-supplied array at a cursor that each
 * read advances.
 */
public class ByteReader {
   private int position;

   public void setPosition(int pos) {
       this.position = pos;
   }

   public int getPosition() {
       return position;
   }

   public byte readByte(byte[] data) {
       return (byte) (data[position++] & 255);
   }

   public short readShort(byte[] data) {
       // Operands evaluate left to right, so bytes 0x34 then 0x12 give 0x1234.
       return (short) ((data[position++] & 255) | ((data[position++] & 255) << 8));
   }

   public int readInt(byte[] data) {
       return (data[position++] & 255) | ((data[position++] & 255) << 8) | ((data[position++] & 255) << 16) | ((data[position++] & 255) << 24);
   }
}
