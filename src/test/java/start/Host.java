package start;

import java.util.ArrayList;
import java.util.List;

/** The start's Device for the tests: run gives back what the given lines answered. */
public final class Host {
    private final List<String> out = new ArrayList<>();
    public final Device device = new Device(out::add);

    public List<String> run(String... lines) {
        out.clear();
        for (String line : lines) {
            device.line(line);
        }
        return new ArrayList<>(out);
    }
}
