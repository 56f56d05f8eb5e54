/*
 * Shows lines of text centred on a white screen until a countdown ends or a command is chosen,
 * then hands the previous screen, a confirmed flag and the result code to the owner's switchTo.
 * Nothing ticks or takes commands until startCountdown is called after construction.
 */
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class TimedMessageCanvas extends Canvas implements CommandListener {
    private final ScreenSwitcher owner;
    private final Displayable previous;
    private final Vector lines;
    private boolean showBackOption = false;
    private boolean confirmed = false;
    private int resultCode = 0;
    private Timer timer = new Timer();

    private Command okCommand = new Command(Strings.getString(Strings.OK), Command.OK, 1);

    private volatile boolean active = false;
    private long countdown = 0;

    TimedMessageCanvas(ScreenSwitcher owner, Displayable previous, Vector lines, boolean showBackOption, int resultCode) {
        this.owner = owner;
        this.previous = previous;
        this.lines = lines;
        this.showBackOption = showBackOption;
        this.resultCode = resultCode;

    }

    /**
     * Cancels any earlier timer so only one tick task runs. Ticks start at once and repeat each
     * second, each taking 1000 from countdown, so 3000 ms finishes on the third tick, two seconds
     * in, when countdown reaches 0.
     */
    void startCountdown(int millis) {
        if (timer != null)
            timer.cancel();
        countdown = millis;

        timer = new Timer();

        TimerTask tt = new TimerTask() {
            public void run() {
                if (timer != null) {
                    countdown -= 1000L;
                    if (countdown <= 0L || isRunning())
                        finish();

                }
            }
        };

        timer.schedule(tt, 0L, 1000L);
        if (showBackOption)
            addCommand(new Command(Strings.getString(Strings.CANCEL), Command.BACK, 1));
        addCommand(okCommand);
        setCommandListener(this);
    }

    /**
     * Without a back option, a timeout still counts as confirmed. With one, the flag stays as the
     * last command left it, which is false by default.
     */
    private void finish() {
        timer.cancel();
        if (!showBackOption)
            confirmed = true;

        owner.switchTo(previous, confirmed, resultCode);
    }

    public void paint(Graphics g) {
        final int w = getWidth();
        final int h = getHeight();
        final Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

        g.setColor(0xffffff);
        g.fillRect(0, 0, w, h);
        final int anchor = Graphics.HCENTER | Graphics.TOP;
        // The first line starts one font height above the middle, and later lines stack below it.
        int y = h / 2 - f.getHeight();
        g.setFont(f);
        g.setColor(0x000000);
        for (int i = 0; i < lines.size(); i++) {
            g.drawString((String)lines.elementAt(i), w / 2, y, anchor);
            y += f.getHeight();
        }

    }

    public void commandAction(Command cmd, Displayable d) {
        if (cmd == okCommand) {
            confirmed = true;
        }  else
            confirmed = false;

        finish();
    }

    private synchronized boolean isRunning() {
        return (active && isShown());
    }
}
