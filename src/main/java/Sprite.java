import javax.microedition.lcdui.Graphics;

/**
 * Manages the sequence and position of an animated sprite. Call setIndex() to
 * select an entry in the sprite sheet, advance() to animate it and paint() to
 * draw it.
 * 
 * @see SpriteSheet
 */
public class Sprite {
	public Sprite nextSprite;
	public Sprite prevSprite;
	public byte layer;
	public short priority;
	/** Direction index into DIR_OFFSETS, used by move() */
	byte direction;
	byte[] tags;

	byte flagsB;
	/** The sprite sheet assigned to render this sprite. */
	private SpriteSheet sequence;
	/** The active entry in the sprite sheet, -1 if none is selected */
	int currentIndex = -1;
	/** The current display frame index. */
	int frameIndex;
	/** Frame counter used for the current frameIndex. */
	int frameTick;
	/** Flag that specifies whether the sprite sequence loops */
	boolean loop;
	/** True if the sprite sequence plays in reverse */
	boolean reverse;
	/** The current transform flags passed to the sprite sheet when drawing */
	int transform;
	/** The current X position of the sprite */
	int posX;
	/** The current Y position of the sprite */
	int posY;
	/** The X position stored by savePosition() */
	int lastX;
	/** The Y position stored by savePosition() */
	int lastY;
	int[] rect = new int[4];

	// x/y step per direction, used by move()
	static byte DIR_OFFSETS[] = {
            0,		1,
			0,		-1,
			-1,		0,
			1,		0,
	};

	/**
	 * Sets the active entry.
	 * @param i The index to make active 
	 * @param loop True if the sequence loops at the last item
	 */
	public void setIndex(int i, boolean loop) {
		setIndexFull(i, loop, false);
	}

	/**
	 * May be null until setSequence() is called.
	 */
	SpriteSheet getSequence() {
		return sequence;
	}

	/**
	 * Sets the sprite sequence to use 
	 * @param seq The new sprite sequence 
	 */
	void setSequence(SpriteSheet seq) {
		sequence = seq;
		currentIndex = -1;
	}

	/**
	 * Sets the position of this sprite to x and y. 
	 * @param x The new X position
	 * @param y The new Y position
	 */
	void setPosition(int x, int y) {
		posX = x;
		posY = y;
	}

	/**
	 * @return posX The current x position of the sprite 
	 */
	int getPosX() {
		return posX;
	}

	/**
	 * @return posY The current y position of the sprite 
	 */
	int getPosY() {
		return posY;
	}

	/**
	 * Sets the active entry without looping or reversing.
	 * @param i The index to make active 
	 */
	void selectFrame(int i) {
		setIndexFull(i, false, false);
	}

	/**
	 * Sets the active entry. Out-of-range indices are ignored.
	 * @param index The index to make active 
	 * @param loop True if the sequence loops at the last item
	 * @param reverse True if the sequence should play in reverse
	 */
	void setIndexFull(int index, boolean loop, boolean reverse) {
		// Needs a sequence set; a null sequence throws here.
		if (index < 0 || index >= sequence.getEntryCount())
			return;

		this.loop = loop;
		this.reverse = reverse;
		// Selecting the index already playing keeps its frame and tick, updating only loop and
		// reverse.
		if (index != currentIndex) {
			currentIndex = index;
			// Reverse playback starts on the last frame of the entry.
			frameIndex = this.reverse ? sequence.getSubCount(currentIndex) - 1 : 0;
			frameTick = 0;

		} 

	}

	/**
	 * Returns true if the current index and frame advance is complete 
	 * @return True if this is the last animation frame
	 */
	boolean isLastFrame() {

		if (frameIndex != (reverse ? 0 : sequence.getSubCount(currentIndex) - 1))
			return false;
		int count = sequence.getDuration(currentIndex, frameIndex);
		return count == 0 || frameTick == count - 1;
	}

	/**
	 * Advances the animation of the current entry by one tick.
	 */
	void advance() {
		if (sequence == null)
			return;

		// A negative frameTick freezes the animation; advance() itself never sets one.
		if (frameTick < 0)
			return;

		int count = sequence.getDuration(currentIndex, frameIndex);
        // A duration of 0 keeps the current frame
		if (count == 0)
			return;
		
		frameTick++;

        // Stay on this frame until its duration has passed
		if (count > frameTick)
			return;
		frameTick = 0;
		// Step to the next frame
		if (reverse) {
			frameIndex = frameIndex - 1;
		} else {
			frameIndex = frameIndex + 1;
		}

        // Past the end of the entry: wrap around if looping
		if (reverse && frameIndex <= -1 || !reverse && frameIndex >= sequence.getSubCount(currentIndex)) {
			if (loop) {
				frameIndex = reverse ? sequence.getSubCount(currentIndex) - 1 : 0;
			} else {

                // Otherwise hold on the last frame
				frameIndex = reverse ? 0 : sequence.getSubCount(currentIndex) - 1;
				// Holds on the final frame with frameTick at duration - 1, so isLastFrame()
				// reports true. Example: duration 4 leaves frameTick 3, and each further call
				// takes it to 4 and back to 3.
				frameTick = sequence.getDuration(currentIndex, frameIndex) - 1;
			}
		}
	}

	void paint(Graphics g) {

		if (sequence == null)
			return;

		// Draws in screen space by subtracting the camera position from the world position.
		sequence.drawFrame(g, currentIndex, frameIndex, posX - GameScreen.cameraX, posY - GameScreen.cameraY, transform);

	}

	/**
	 * Sets the transformation value used to display the image.
	 * @param t The transform passed to the sprite sheet
	 */
	void setTransform(int t) {
		transform = t;
	}

	/**
	 * Stores the current position in lastX and lastY. 
	 */
	void savePosition() {
		lastX = posX;
		lastY = posY;
	}

	/**
	 * Overlap test of two boxes; a box with an empty side never overlaps.
	 * The first box spans p1..p2 on x and p3..p4 on y, the second p5..p6 on x
	 * and p7..p8 on y.
	 * @return true if the boxes overlap
	 */
	static boolean overlaps(int p1, int p2, int p3, int p4, int p5, int p6,
			int p7, int p8) {

		// Any zero-width or zero-height box fails immediately; edges that only touch do not count
		// as overlap.
		if (p1 != p2 && p3 != p4 && p5 != p6 && p7 != p8) {
			return (p1 < p6) && (p2 > p5) && (p3 < p8) && (p4 > p7);
		}

		return false;
	}

	/**
	 * Writes the bounds of the current frame's parts into dest, using the sprite's position and
	 * transform.
	 */
	void appendFrameData(int[] dest) {
		sequence.computePartBounds(dest, currentIndex, frameIndex,
				posX, posY, transform, 1);
	}

	/**
	 * direction must be 0 to 3 (down, up, left, right in y-down terms); rate scales the one-unit
	 * step.
	 */
	public void move(int rate) {
		posX += DIR_OFFSETS[direction*2] * rate;
		posY += DIR_OFFSETS[direction*2+1] * rate;
	}
}
