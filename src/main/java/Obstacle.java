/**
 * A moving piece of the scene: the canvas moves it by writing x and y each frame.
 */
public final class Obstacle {

    int x;
    int y;

    public Obstacle(int x, int y, int width, int height, boolean visible) {
        this.x = x;
        this.y = y;
    }
}
