/*
 * Watches a parent process on a daemon thread by running the pidchecker executable, found beside
 * the launcher's code, with the pid as its argument. A ProcessException thrown by ProcessUtils.run
 * ends the JVM with status 143. Interruptions and I/O errors are printed and the loop continues.
 */
package io.valdanex.javax;

import io.valdanex.processutils.ProcessUtils;
import io.valdanex.processutils.exception.ProcessException;

import java.io.IOException;

/**
 * 检查pid是否存在，如果不存在就结束当前jvm
 * 
 *
 */
public class PidChecker {

    public static void startCheck(int ppid) throws Exception {

        String pidCheckerPath = ResourceUtils.getResourcePath("pidchecker");

        // 使用pidchecker程序判断进程是否存在
        String command = pidCheckerPath + " " + ppid;

        Thread thread = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        ProcessUtils.run(command);
                        // The one-second pause follows only a successful run, so after an
                        // IOException the next check starts at once.
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ProcessException e) {
                        System.exit(143);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // As a daemon, the thread does not keep the JVM alive once the launched program's
        // non-daemon threads finish.
        thread.setDaemon(true);
        thread.start();
    }

}
