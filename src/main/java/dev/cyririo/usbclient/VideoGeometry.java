/*
 * Maps video orientation flags to display sizes, scales frames to fit a window, and converts
 * pointer positions from the shown view back into unrotated target pixels.
 */
package dev.cyririo.usbclient;

/** Pure coordinate math for the receiving display window and remote pointer. */
final class VideoGeometry {
    static int turns(int flags) {
        // Returns the low two bits only when bits 2 to 15 equal 0x8000 exactly: 0x8001 gives 1,
        // while 0x8005 gives 0.
        return (flags & 0xfffc) == 0x8000 ? (flags & 3) : 0;
    }

    static int displayWidth(int width, int height, int flags) {
        return (flags & 1) == 0 ? width : height;
    }

    static int displayHeight(int width, int height, int flags) {
        return (flags & 1) == 0 ? height : width;
    }

    static int[] touch(float x, float y, int sourceWidth, int sourceHeight,
                       int targetWidth, int targetHeight, int flags) {
        int displayWidth = displayWidth(targetWidth, targetHeight, flags);
        int displayHeight = displayHeight(targetWidth, targetHeight, flags);
        int viewX = coordinate(x, sourceWidth, displayWidth);
        int viewY = coordinate(y, sourceHeight, displayHeight);
        // Rotates the view point back into the target frame. For flags 1, target 1080x1920 and
        // source 960x540, point (480, 0) gives view (960, 0) and then {0, 959}.
        return switch (flags & 3) {
            case 1 -> new int[] { viewY, targetHeight - 1 - viewX };
            case 2 -> new int[] {
                targetWidth - 1 - viewX, targetHeight - 1 - viewY
            };
            case 3 -> new int[] { targetWidth - 1 - viewY, viewX };
            default -> new int[] { viewX, viewY };
        };
    }

    static int[] fit(int sourceWidth, int sourceHeight, int maxWidth,
                     int maxHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0
            || maxWidth <= 0 || maxHeight <= 0) {
            return new int[] { 0, 0 };
        }
        // Keeps the aspect ratio: 1920x1080 fitted into 800x800 scales by 800/1920, giving
        // 800x450.
        double scale = Math.min((double)maxWidth / sourceWidth,
            (double)maxHeight / sourceHeight);
        return new int[] {
            Math.max(1, (int)Math.round(sourceWidth * scale)),
            Math.max(1, (int)Math.round(sourceHeight * scale))
        };
    }

    static int coordinate(float position, int sourceSize, int targetSize) {
        if (sourceSize <= 0 || targetSize <= 0) return 0;
        int mapped = (int)(position * targetSize / sourceSize);
        // Truncates and then clamps, so a position equal to sourceSize lands on targetSize - 1.
        return Math.max(0, Math.min(targetSize - 1, mapped));
    }
}
