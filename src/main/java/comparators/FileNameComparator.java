package comparators;

import java.io.File;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Orders numbered parts (reverse_video0.mp4, reverse_video1.mp4, ...). */
public class FileNameComparator {
    private static final Pattern NUMBER = Pattern.compile("(\\d+)\\.[^.]*$");

    /** Descending by the number before the extension, compared as a number: the last part first. */
    public static final Comparator<File> BY_NAME = (a, b) -> Long.compare(number(b), number(a));

    private static long number(File file) {
        Matcher m = NUMBER.matcher(file.getName());
        return m.find() ? Long.parseLong(m.group(1)) : 0;
    }
}
