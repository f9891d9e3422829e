import com.mycompany.builder.ApkBuilder;
import com.mycompany.builder.SpeedyZipper;

/**
 * Packs a folder into an .apk with ApkBuilder, or with SpeedyZipper when --fast is given.
 *
 * Run after mvn -B package:
 * java -cp target/classes example/PackApk.java [--fast] folder out.apk
 */
public class PackApk {

    /**
     * Packs args' folder into args' output path and exits non-zero on an error.
     *
     * @param args optional --fast, then the source folder and the output path.
     */
    public static void main(String[] args) {
        boolean fast = args.length == 3 && args[0].equals("--fast");
        if (args.length != (fast ? 3 : 2)) {
            System.err.println("usage: PackApk [--fast] <folder> <out.apk>");
            System.exit(2);
        }
        String folder = args[args.length - 2];
        String output = args[args.length - 1];
        String error = fast ? SpeedyZipper.pack(folder, output) : ApkBuilder.pack(folder, output);
        if (error != null) {
            System.err.println(error);
            System.exit(1);
        }
        System.out.println("Packed " + folder + " into " + output + (fast ? " (fast)" : ""));
    }
}
