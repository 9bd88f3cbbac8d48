// Build step (run by pom.xml before the resources are packed): writes the MIDlet's resources into the class
// output folder from the readable lists in src/main/res:
//   str.dat        a short count, then that many writeUTF strings (strings.txt: "id text", a line per id)
//   resource0.dat  a short N, N+1 absolute offsets, then the PNGs of image ids 0..N-1
//                  (images.txt: "first[-last] width height rrggbb"; missing art is a plain single-colour PNG)
//   icon.png       the splash logo, the same kind of placeholder (its size is the line "icon width height rrggbb")
//   partner.id     one byte, the partner id (the line "partner n" in images.txt)
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class MakeResources {
    public static void main(String[] args) throws Exception {
        File res = new File(args[0]);
        File out = new File(args[1]);
        out.mkdirs();

        List<String> strings = new ArrayList<>();
        for (String line : Files.readAllLines(new File(res, "strings.txt").toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            int sp = line.indexOf(' ');
            int id = Integer.parseInt(sp < 0 ? line : line.substring(0, sp));
            while (strings.size() <= id) strings.add("");
            strings.set(id, sp < 0 ? "" : line.substring(sp + 1).replace("\\n", "\n"));
        }
        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(out, "str.dat")))) {
            dos.writeShort(strings.size());
            for (String s : strings) dos.writeUTF(s);
        }

        List<byte[]> images = new ArrayList<>();
        for (String line : Files.readAllLines(new File(res, "images.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) continue;
            if (f[0].equals("partner")) {
                Files.write(new File(out, "partner.id").toPath(), new byte[] {Byte.parseByte(f[1])});
            } else if (f[0].equals("icon")) {
                Files.write(new File(out, "icon.png").toPath(), png(f));
            } else {
                String[] range = f[0].split("-");
                int last = Integer.parseInt(range[range.length - 1]);
                while (images.size() <= last) images.add(null);
                for (int id = Integer.parseInt(range[0]); id <= last; id++) images.set(id, png(f));
            }
        }
        try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(out, "resource0.dat")))) {
            int offset = 2 + 4 * (images.size() + 1);
            dos.writeShort(images.size());
            for (byte[] img : images) {
                dos.writeInt(offset);
                offset += img.length;
            }
            dos.writeInt(offset);
            for (byte[] img : images) dos.write(img);
        }
    }

    private static byte[] png(String[] f) throws Exception {
        BufferedImage img = new BufferedImage(Integer.parseInt(f[1]), Integer.parseInt(f[2]), BufferedImage.TYPE_INT_RGB);
        int rgb = Integer.parseInt(f[3], 16);
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bytes);
        return bytes.toByteArray();
    }
}
