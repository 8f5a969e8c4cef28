/*
 * Runs a trial mode that is driven by app parameters. It keeps a launch counter in a one-byte
 * record, an optional play-time limit, and three forms picked by `state`: start (0), over (1) and
 * buy (2). The constructor reads the parameters and bumps the counter. `processInput` builds the
 * forms lazily, shows the one for the current state and turns form commands into a result or a
 * shutdown. `advanceTimer` and `handleKey` only change `state`, and the next `processInput` call
 * swaps in the matching form.
 */
import javax.microedition.lcdui.Graphics;

public final class TrialController
implements Runnable
{
    public TrialController()
    {
        //parse parameters
        url = Utils.getParameter(10);
        // Without parameter 10 the whole trial is disabled, and every public method returns early.
        enabled = (url != null);
        // Any URL other than "nolink" counts as a link.
        hasLink = !"nolink".equals(url);
        String tmp;

        // Parameter 11 is in seconds and is stored in milliseconds, so "300" becomes 300000; a
        // non-numeric value makes parseInt throw.
        if ((tmp = Utils.getParameter(11)) != null)
            timeLimit = Integer.parseInt(tmp) * 1000;

        if ((tmp = Utils.getParameter(12)) != null)
        {
            limit = Integer.parseInt(tmp);
            // A limit of 0 turns off launch counting entirely.
            if (limit != 0)
            {
                byte data[];

                //launch counter kept in record store "pc"
                if ((data = Utils.loadBytes("pc")) != null)
                    count = data[0];
                else
                    data = new byte[1];

                // Each construction counts as one launch, and the new total is written back before
                // it is checked.
                count++;

                data[0] = (byte)count;
                Utils.saveBytes("pc", data, 1);

                // With a limit of 3, the fourth launch gives a count of 4 > 3, so the app starts
                // on the over form.
                if (count > limit)
                    state = 1;
            }
        }
    }

    public final boolean handleKey(final int key)
    {
        if (!enabled)
            return (false);

        boolean processed;

        // Key 2 mutes sound and goes back to the start form, or to the over form once launches are
        // used up.
        if (key == 2)
        {
            Utils.setSoundEnabled(false);
            if (count > limit)
                state = 1;
            else
                state = 0;
            processed = true;
        }
        else
            if (key == 4)
            {
                // Key 4 pauses timing and shows the buy form.
                timing = false;
                state = 2;
                processed = true;
            }
            else
                processed = false;

        return (processed);
    }

    public final int processInput(final int delta)
    {
        if (!enabled)
        {
            return (2);
        }
        if (finished)
            return (0);

        int res = 0;
        if (screens == null)
            buildScreens();

        int cmds[];
        // When the state has changed, the else branch installs and inits the new form; that call
        // consumes no input.
        if (screen != null && screen == screens[state])
        {
            if ((cmds = screen.processInput(delta)) != null)
            {
                // Commands 1 and 5 both resume timing and return 4 to the caller.
                if (cmds[1] == 1)
                {
                    timing = true;
                    res = 4;
                }
                else
                    if (cmds[1] == 24) //open link
                    {
                        App.openUrl(url);
                        finished = true;
                    }
                    else
                        if (cmds[1] == 5)
                        {
                            timing = true;
                            res = 4;
                        }
                        else
                            if (cmds[1] == 6)
                            {
                                finished = true;
                            }
            }
        }
        else
        {
            screen = screens[state];
            screen.init();
        }

        if (res != 0)
        {
            // A nonzero result resets the state and drops the forms, so the next processInput
            // builds the text again from the current count.
            state = 0;
            Form.reset();

            screen = null;
            screens = null;
        }

        // Finishing shuts down the app, and any exception from destroyApp is swallowed.
        if (finished)
        {
            try
            {
                App.getInstance().destroyApp(false);
            }
            catch (java.lang.Exception e)
            {
            }
        }

        return (res);
    }

    public final void paint(final Graphics g)
    {
        if (!enabled || finished)
            return;

        if (screen != null)
            screen.paintAt(g, 0, 0);
    }

    public final void handleInput(final int code, final int state)
    {
        if (!enabled || finished)
            return;

        if (screen != null)
            screen.handleInput(code, state);
    }

    public final void run()
    {
    }

    private void buildScreens()
    {
        String buyText = null;
        String overText = null;

        String startText = Utils.getString(448);

        if (limit > 0)
        {
            // The number shown counts this launch too: a limit of 5 and a count of 2 gives 5 - 2 +
            // 1 = 4.
            startText += "\\n" + Utils.format(Utils.getString(449), new String[] {"" + (limit - count + 1)});

            if (count > limit)
                overText = Utils.getString(450);
            else
                overText = Utils.getString(451);
        }
        else
            overText = Utils.getString(451);

        // Command 24 only exists when there is a link; otherwise the buy text is simply appended
        // to the over text.
        if (hasLink)
        {
            Utils.setCommandLabel(24, 452, null, 0);
            overText = overText + "\\n" + Utils.getString(453);
            buyText = Utils.getString(454);
        }
        else
        {
            buyText = Utils.getString(455);
            overText = overText + "\\n" + buyText;
        }

        // Array indices line up with the `state` values used by `handleKey`, `advanceTimer` and
        // the constructor.
        screens = new Form[3];
        String title = Utils.getString(456);

        screens[0] = App.getInstance().newForm();
        screens[0].setStyle(1, 2, 0);
        screens[0].setTitle(title, null, 1);
        screens[0].setItem(1, 1, startText, null, 0);
        screens[0].addCommand(1, 0);
        screens[0].setSize(Engine.getScreenWidth(), Engine.getScreenHeight());

        screens[1] = App.getInstance().newForm();
        screens[1].setStyle(1, 2, 0);
        screens[1].setTitle(title, null, 1);
        screens[1].setItem(1, 1, overText, null, 0);
        if (hasLink)
            screens[1].addCommand(24, 0);
        screens[1].addCommand(6, 1);
        screens[1].setSize(Engine.getScreenWidth(), Engine.getScreenHeight());

        screens[2] = App.getInstance().newForm();
        screens[2].setStyle(1, 2, 0);
        screens[2].setTitle(title, null, 1);
        screens[2].setItem(1, 1, buyText, null, 0);
        if (hasLink)
            screens[2].addCommand(24, 0);
        // Once launches are used up, the buy form offers only command 6 (finish); otherwise it
        // offers 5, which resumes play.
        if (count > limit)
            screens[2].addCommand(6, 1);
        else
            screens[2].addCommand(5, 1);
        screens[2].setSize(Engine.getScreenWidth(), Engine.getScreenHeight());
    }

    public final void advanceTimer(final int delta)
    {
        // A time limit of 0 disables the timer. `elapsed` is never reset here, so it keeps adding
        // up across resumed play.
        if (timing && timeLimit != 0)
        {
            elapsed += delta;
            if (elapsed > timeLimit)
            {
                // Setting `state` to 1 means the next `processInput` call shows the over form.
                state = 1;
                timing = false;
                App.getInstance().goTo(5);
            }
        }
    }

    public final String getTitle()
    {
        // Returns null when the trial is disabled.
        if (!enabled)
            return (null);

        return (Utils.getString(37));
    }

    private Form screen;
    private Form[] screens;

    private String url;

    private int state = 0;

    private int elapsed; //milliseconds
    private int timeLimit; //milliseconds
    private boolean timing;

    private int count;
    private int limit;

    private boolean hasLink;
    private boolean enabled;
    private boolean finished;
}
