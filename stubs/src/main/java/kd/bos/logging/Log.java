// Stand-in for the Kingdee Cosmic platform: a logger writing to stderr; "{}" placeholders, a Throwable last argument is printed.
package kd.bos.logging;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {
    private final String name;

    Log(String name) {
        this.name = name;
    }

    public void info(String msg) { write("INFO", msg); }
    public void info(String msg, Object... args) { write("INFO", msg, args); }
    public void warn(String msg) { write("WARN", msg); }
    public void warn(String msg, Object... args) { write("WARN", msg, args); }
    public void error(String msg) { write("ERROR", msg); }
    public void error(String msg, Object... args) { write("ERROR", msg, args); }
    public void error(Throwable t) { write("ERROR", null, t); }

    private void write(String level, String msg, Object... args) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        if (msg != null) {
            int from = 0;
            int at;
            while ((at = msg.indexOf("{}", from)) >= 0 && used < args.length) {
                sb.append(msg, from, at).append(args[used++]);
                from = at + 2;
            }
            sb.append(msg.substring(from));
        }
        Throwable t = args.length > used && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        PrintStream err = System.err;
        synchronized (err) {
            err.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + level + " ["
                    + Thread.currentThread().getName() + "] " + name + " - " + sb);
            if (t != null) {
                t.printStackTrace(err);
            }
        }
    }
}
