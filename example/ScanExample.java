/*
 * Prints the classes found by a plain scan, then by a scan aimed at each named class.
 */
import zenredex.util.ClassScanner;

public class ScanExample {

    public static void main(String[] args) throws ClassNotFoundException {
        System.out.println("scan(): " + ClassScanner.scan());
        for (String name : args) {
            // Class.forName throws for an unknown name, which ends main.
            System.out.println("scan(" + name + "): " + ClassScanner.scan(Class.forName(name)));
        }
    }
}
