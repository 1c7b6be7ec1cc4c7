/*
 * Runs the default Jetifier configuration over each ".aar" file in the directory named by the
 * first argument, skipping names that start with "androidx.", and prints each one it rewrites.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Set;

/** Rewrites android.support.* -> androidx.* in every non-AndroidX AAR in DIR, in place. */
@SuppressWarnings("deprecation")
public class Jetify {
    public static void main(String[] args) throws Exception {
        Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        for (File f : new File(args[0]).listFiles()) {
            if (!f.getName().endsWith(".aar") || f.getName().startsWith("androidx.")) continue;
            File tmp = new File(f.getPath() + ".jetified");
            // Output goes to a sibling ".jetified" file, which replaces the original only when the
            // processor reports a modified library.
            if (p.transform2(Set.of(new FileMapping(f, tmp)), false, true).getNumberOfLibsModified() > 0) {
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
                System.out.println("jetified " + f.getName());
            }
            // Removes an unused output; after a move the file is already gone.
            tmp.delete();
        }
    }
}
