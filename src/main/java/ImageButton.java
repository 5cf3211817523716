/*
 * Two-state MIDP button that loads a normal and a pressed image, takes its size from whichever one
 * loaded, and draws the image picked by state. paint uses the stored position and paintAt uses
 * given coordinates. When images is null, both instead fill a rectangle in the state's color and
 * draw the label.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageButton {

    private int posX;
    int posY;
    int width;
    private int height;
    /**
     * Indexes both images and colors, so only 0 or 1 are valid.
     */
    byte state = 0x00;
    Image[] images;
    private int[] colors = new int[] {0x00000000, 0x00ff0000};
    private String label = "button";
    private int tag = 0;
    private static byte instanceCount = 0x00;

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public ImageButton() {
        images = new Image[2];
    }

    public ImageButton(int x, int y, String normalImage, String pressedImage) {
        posX = x;
        posY = y;
        if (images == null) {
            images = new Image[2];
        }
        // A failed load is swallowed and leaves that slot null.
        try {
            images[0] = Image.createImage(normalImage);
        } catch (Exception e) {
        }
        try {
            images[1] = Image.createImage(pressedImage);
        } catch (Exception e) {
        }
        // Without a pressed image, the normal one is used for both states
        if (images[1] == null && images[0] != null) {
            images[1] = images[0];
        }
        // If neither image loaded, width and height stay 0.
        if ((images[0] != null)) {
            width = images[0].getWidth();
            height = images[0].getHeight();
        } else if (images[1] != null) {
            width = images[1].getWidth();
            height = images[1].getHeight();
        }
        // The counter is shared by all instances and the no-argument constructor skips it, so the
        // third button built here gets "button3".
        instanceCount += 0x01;
        label = "button" + instanceCount;
    }

    public final void paint(Graphics graphics) {
        // With a non-null array but no image for the current state, nothing is drawn.
        if (images != null) {
            if (images[state] != null) {
                // 20 is TOP | LEFT (16 + 4), anchoring the image's top-left corner.
                graphics.drawImage(images[state], posX, posY, 20);
                return;
            }
        } else {
            if (colors[state] != -1) {
                graphics.setColor(colors[state]);
                graphics.fillRect(posX, posY, width, height);
            }
            graphics.setColor(0);
            graphics.drawString(label, 0, 0, 20);
        }
    }

    public final void paintAt(Graphics graphics, int x, int y) {
        if (images != null) {
            if (images[state] != null) {
                graphics.drawImage(images[state], x, y, 20);
                return;
            }
        } else {
            if (colors[state] != -1) {
                graphics.setColor(colors[state]);
                graphics.fillRect(x, y, width, height);
            }
            graphics.setColor(0);
            // The label is drawn at the origin, not at x, y.
            graphics.drawString(label, 0, 0, 20);
        }
    }
}
