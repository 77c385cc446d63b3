// Stands in for the Android build's Jetifier: rewrites the support-library class names that the
// pre-AndroidX Facebook SDK jars reference to their androidx.* counterparts, in place.
// Usage: java -cp asm.jar:asm-commons.jar Jetify.java <classes-dir>
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

public class Jetify {
    private static final String[][] CLASSES = {
        {"android/support/v4/app/Fragment", "androidx/fragment/app/Fragment"},
        {"android/support/v4/app/FragmentActivity", "androidx/fragment/app/FragmentActivity"},
        {"android/support/v4/app/FragmentManager", "androidx/fragment/app/FragmentManager"},
        {"android/support/v4/app/FragmentTransaction", "androidx/fragment/app/FragmentTransaction"},
        {"android/support/v4/app/DialogFragment", "androidx/fragment/app/DialogFragment"},
        {"android/support/v4/content/LocalBroadcastManager", "androidx/localbroadcastmanager/content/LocalBroadcastManager"},
        {"android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"},
        {"android/support/v4/view/NestedScrollingChild", "androidx/core/view/NestedScrollingChild"},
        {"android/support/v7/content/res/AppCompatResources", "androidx/appcompat/content/res/AppCompatResources"},
        {"android/support/customtabs/", "androidx/browser/customtabs/"},
        {"android/support/annotation/", "androidx/annotation/"},
    };

    private static final Remapper REMAPPER = new Remapper() {
        @Override
        public String map(String name) {
            for (String[] entry : CLASSES) {
                String from = entry[0];
                if (name.equals(from) || name.startsWith(from + "$") || (from.endsWith("/") && name.startsWith(from))) {
                    return entry[1] + name.substring(from.length());
                }
            }
            return name;
        }
    };

    public static void main(String[] args) throws IOException {
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(Path.of(args[0]))) {
            classFiles = files.filter(p -> p.toString().endsWith(".class")).toList();
        }
        for (Path file : classFiles) {
            byte[] original = Files.readAllBytes(file);
            ClassReader reader = new ClassReader(original);
            ClassWriter writer = new ClassWriter(0);
            reader.accept(new ClassRemapper(writer, REMAPPER), 0);
            Files.write(file, writer.toByteArray());
        }
    }
}
