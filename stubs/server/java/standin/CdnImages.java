// Stand-in server for the shop's image CDN, used by the tests and the start command: a catalog image
// (https://cdn.shop.example/products/<file>) is answered with a placeholder PNG drawn here, one solid
// circle whose colour comes from the image's path, so the products' pictures tell apart.
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

final class CdnImages {
    private CdnImages() {}

    static void routes() {
        StandInServer.route("cdn.shop.example/products/", CdnImages::image);
    }

    /** A 200 x 200 PNG: white, with a circle in a colour taken from the path. */
    private static StandInServer.Reply image(StandInServer.Request request) throws IOException {
        int colour = Color.HSBtoRGB((request.path().hashCode() & 0xff) / 256f, 0.6f, 0.8f);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 200; y++) {
            for (int x = 0; x < 200; x++) image.setRGB(x, y, (x - 100) * (x - 100) + (y - 100) * (y - 100) < 6400 ? colour : 0xFFFFFF);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new StandInServer.Reply(200, "image/png", png.toByteArray());
    }
}
