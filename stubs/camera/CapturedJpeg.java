/*
 * Stand-in for the camera device: one still picture as CameraX hands it to an
 * ImageCapture.OnImageCapturedCallback (JPEG bytes in plane 0, the rotation the sensor reports).
 * Used where no camera can be bound (tests on the JVM); PhotoActivity's own callback then decodes,
 * scales, rotates and saves it. Only the members that callback reads do anything.
 */
package camera;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.media.Image;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.ExifData;

import java.nio.ByteBuffer;

public class CapturedJpeg implements ImageProxy {
    private final byte[] jpeg;
    private final int width, height, rotation;

    public CapturedJpeg(byte[] jpeg, int width, int height, int rotationDegrees) {
        this.jpeg = jpeg;
        this.width = width;
        this.height = height;
        this.rotation = rotationDegrees;
    }

    /**
     * close frees nothing and setCropRect ignores its rectangle, so getCropRect always gives the
     * full frame; a CameraX ImageProxy releases its image on close and keeps a crop rectangle once
     * set.
     */
    @Override public void close() { }
    @Override public Rect getCropRect() { return new Rect(0, 0, width, height); }
    @Override public void setCropRect(Rect rect) { }
    @Override public int getFormat() { return ImageFormat.JPEG; }
    @Override public int getHeight() { return height; }
    @Override public int getWidth() { return width; }
    @Override public Image getImage() { return null; }

    @Override
    public PlaneProxy[] getPlanes() {
        return new PlaneProxy[] {new PlaneProxy() {
            @Override public int getRowStride() { return 0; }
            @Override public int getPixelStride() { return 0; }
            @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(jpeg); }
        }};
    }

    @Override
    public ImageInfo getImageInfo() {
        return new ImageInfo() {
            @Override public TagBundle getTagBundle() { return TagBundle.emptyBundle(); }
            @Override public long getTimestamp() { return 0; }
            @Override public int getRotationDegrees() { return rotation; }
            @Override public void populateExifData(ExifData.Builder builder) { }
        };
    }
}
