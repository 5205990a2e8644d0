public class ObjectHeader {
	short id;
	byte type;
	short attribute;
	byte nameColor;
	short namePage;
	short icon;
	short param1;
	short param2;

	public ObjectHeader(byte[] b, int p) {
		load(b, p);
	}

	/**
	 * The name page and icon default to -1 and attribute to 0, so a negative offset or null buffer
	 * leaves a header with no name; types 3 to 7 carry two params, type 8 one, others none.
	 */
	public void load(byte[] b, int p){
		namePage = -1;
		icon = -1;
		attribute = 0;
		if (p < 0 || b == null) {
			return;
		}               
		id = GameCanvas.readShortAt(b, p);
		namePage = GameCanvas.readShortAt(b, p + 2);
		icon = GameCanvas.readShortAt(b, p + 4);
		type = b[p + 6];
		attribute = GameCanvas.readShortAt(b, p + 7);
		nameColor = b[p + 9];
		if(type >= 3 && type <= 7){
			param1 = GameCanvas.readShortAt(b, p + 10);
			param2 = GameCanvas.readShortAt(b, p + 12);
		}
		else if(type == 8){
			param1 = GameCanvas.readShortAt(b, p + 10);
			param2 = -1;
		}
		else{
			param1 = -1;
			param2 = -1;
		}
	}
}
