import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Reads whole resources. */
public class ResourceLoader {
    /** The bytes of the resource at path, or null if it is missing or cannot be read. */
    public static byte[] load(String path) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            System.out.println("load " + path + ": " + e);
            return null;
        }
    }
}
