import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** SanGuo starts inside MicroEmulator on the title menu, its first entry highlighted. */
public class TitleMenuTest {
    @Test
    public void startsOnTheTitleMenu() throws Exception {
        Phone phone = Phone.start();
        Phone.sleep(500);
        phone.save("target/title.png");
        assertEquals(11, phone.getInt("canvas.state"));
        // The highlight bar of entry 0 ("Start") is drawn at (56, 118) and 120 wide.
        int[] px = phone.screenshot();
        // The bar spans x 56..175 from y 118. Pixel (120, 125) lies inside it, and (20, 125) left
        // of it, where the background is black.
        assertEquals(0x3050a0, px[125 * Phone.W + 120] & 0xffffff);
        assertEquals(0, px[125 * Phone.W + 20] & 0xffffff);
    }
}
