package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame set: the images a sprite set or a tile set draws from, cut into modules (image regions).
 * Blob: u8 imageCount, imageCount x UTF image name, shorts modules (5 per module: image, x, y, w, h).
 */
public class Animation {

    public Image[] images;

    public short[] modules;

    public static final Animation read(DataInputStream dis) throws IOException {
        Animation anim = new Animation();
        anim.images = new Image[dis.readUnsignedByte()];
        for (int i = 0; i < anim.images.length; i++) {
            anim.images[i] = Draw.loadImage(dis.readUTF());
        }
        anim.modules = GraphicsUtil.readShorts(dis);
        return anim;
    }

    // released sets have no images; the loaders read them again
    public final void release() {
        images = null;
        modules = null;
    }

    public final int getWidth(int module) {
        return modules[module * 5 + 3];
    }

    // flip = Sprite transform (0 none, 1 vertical flip, 2 mirror, 3 both)
    public final void drawFrame(Graphics g, int module, int x, int y, int anchor, int flip) {
        int m = module * 5;
        int w = modules[m + 3];
        int h = modules[m + 4];
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= w / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= w;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.drawRegion(images[modules[m]], modules[m + 1], modules[m + 2], w, h, flip, x, y, 20);
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
