/*
 * The start: runs the app as a phone would, under Robolectric, against the stand-in platform
 * server, playing the steps of a script file one a line (see Phone and README.md).
 * mvn -q test -Dtest=Start -Dstart.script=stubs/start/demo.script -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LoadRecordingWebView.class)
public class Start {

    @Test
    public void run() throws Exception {
        String script = System.getProperty("start.script", "stubs/start/demo.script");
        Phone phone = Phone.start(System.out);
        try {
            for (String line : Files.readAllLines(Paths.get(script))) {
                phone.step(line);
            }
        } finally {
            phone.stop();
        }
    }
}
