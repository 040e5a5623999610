package stubs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * The start command's stand-in for the phone: starts the server replacement, launches the app
 * under Robolectric and reads commands (see Phone) from standard input, one a line, until quit.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhoneSession {

    public static void main(String[] args) {
        System.exit(new JUnitCore().run(PhoneSession.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Phone phone = new Phone();
        System.out.print(phone.start());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.isBlank())
                continue;
            System.out.println("> " + line);
            try {
                System.out.print(phone.command(line));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }
}
