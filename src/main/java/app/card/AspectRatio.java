package app.card;

/**
 * Width to height of a cropped face portrait.
 */
public enum AspectRatio {
    THREE_BY_FOUR(3, 4);

    public final int width;

    public final int height;

    AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
