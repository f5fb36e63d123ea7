package cn.com.fenvolio.mlkcpancun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric and performs the steps of the file named by -Dsteps, one a line
 * (# starts a comment): type ID TEXT, tap ID, gun CODE, camera CODE, grant, decline, ok, back.
 * After each step it prints what the screen shows. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        System.out.println("> launch");
        AppDriver app = new AppDriver().launch();
        app.print();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("steps")))) {
            String[] words = line.split(" ", 3);
            if (!line.isEmpty() && !line.startsWith("#")) {
                System.out.println("> " + line);
            }
            switch (words[0]) {
                case "type": app.type(words[1], words.length > 2 ? words[2] : ""); break;
                case "tap": app.tap(words[1]); break;
                case "gun": app.gun(words[1]); break;
                case "camera": app.camera(words[1]); break;
                case "grant": app.permissions(true); break;
                case "decline": app.permissions(false); break;
                case "ok": app.ok(); break;
                case "back": app.back(); break;
                default: continue; // a blank line or a comment
            }
            app.print();
        }
    }
}
