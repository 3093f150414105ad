/*
 * Runs a MIDP application shell. It loads localized strings, keeps a five-entry score table and a
 * key/value settings map in record stores, tracks a trial period, and serves resources from a
 * packed file. On first launch, startApp calls initApp to load strings, name the stores, cache
 * resources and load state. It then creates the GameCanvas controller, shows a notice that can
 * stop start-up, and offers a sound choice before the controller begins. Every command reaches
 * commandAction; handleCommandEvent sets the volatile inputResult that showInputAndWait polls. The
 * static resource methods share one cached byte array and leave the matched entry's length and
 * flag in static fields.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class TrialMidlet extends MIDlet implements CommandListener {
    public String label = null;
    // Persistent state fields restored by readState
    public String userText;
    /**
     * Number of filled slots in entryNames and entryValues, from 0 to 5; entries are kept in
     * descending score order.
     */
    public int entryCount;
    public String[] entryNames;
    public int[] entryValues;

    /**
     * Record store names built in initApp from strings[40] plus a fixed suffix; they are null
     * until initApp runs.
     */
    private String stateStoreName;
    private String dataStoreName;
    protected Display display;
    /**
     * Result of the most recent writeRecord call; checkAndShowNotice reads it to warn that saving
     * failed.
     */
    boolean storeFailed = false;
    protected Command exitCommand;

    /**
     * Settings persisted as one record in dataStoreName; saveSettings writes a count followed by
     * UTF key/value pairs, and loadState reads that format back.
     */
    private Hashtable settings = new Hashtable();
    private Alert alert;
    protected String[] strings = new String[0];
    public boolean musicOn;
    public boolean vibrationOn;
    public boolean extraOptionOn;
    public boolean soundOn;

    // Shared resource cache state
    static String resourcePath;
    /**
     * Side outputs of findResourceStream and readResourceEntry: recordLength is the size and
     * selectedFlag is the flag byte of the last matched resource entry.
     */
    static int recordLength;
    static int selectedFlag;
    static byte[] resourceBytes;
    static long randomSeed;

    // Commands
    public Command okCommand;   // OK
    public Command doneCommand;
    public Command backCommand;

    // Modal input screen
    TextBox inputBox;
    /**
     * Volatile so that the polling loop in showInputAndWait sees the value written from the
     * command callback.
     */
    private volatile int inputResult;   // 0 = waiting, 1 = done, 2 = ok, 3 = back

    GameCanvas controller;

    boolean firstStart;

    private List soundList;
    private boolean soundListDone = true;

    static {
        System.gc();
        // Seeds the generator behind nextRandom, so each run produces a different sequence.
        randomSeed = System.currentTimeMillis();
    }

    public void resetEntries() {
        userText = "";
        entryNames = new String[5];
        entryValues = new int[5];
        entryCount = 0;
    }

    /**
     * Scans past every entry whose value is greater than or equal to score, so ties go after
     * existing entries. Example: values 90, 70, 50 and score 70 stop at index 2. A result of 5
     * means the table is full and score ranks below all entries.
     */
    int findInsertIndex(int score) {
        int index;

        for (index = 0; index < entryCount && score <= entryValues[index]; index++)
            ;
        return index;
    }

    public int tryAddEntry(int score) {
        // Prompts only when the score would reach the table; the caller always gets 3 back.
        if (findInsertIndex(score) < 5)
            promptAndAdd(score);
        return 3;
    }

    public boolean promptAndAdd(int score) {
        // Blocks until the name box is confirmed; Back or an interrupted wait abandons the entry
        // without saving.
        if (!showInputAndWait(null))
            return false;
        insertEntry(score, userText);
        // Runs after the insert, so the saved bytes already include the new entry.
        saveState(toBytes());
        return true;
    }

    public void handleCommand(Command cmd, Displayable disp) {}

    public String truncateName(String name) {
        // Keeps at most 12 characters, the same limit given to the TextBox in createInputBox.
        if (name.length() > 12)
            name = name.substring(0, 12);
        return name;
    }

    public boolean insertEntry(int score, String name) {
        int index, i;

        if ((index = findInsertIndex(score)) == 5)
            return false;            // lower than all entries in a full table


        // When the table is full the count stays at 5, and the shift below pushes the lowest entry
        // out. Example: with five entries and index 2, slot 4 receives slot 3, slot 3 receives
        // slot 2, and the new entry goes into slot 2.
        if (entryCount < 5)
            entryCount++;
        for (i = entryCount - 1; i > index; i--) {
            entryNames[i] = entryNames[i - 1];
            entryValues[i] = entryValues[i - 1];
        }
        entryValues[index] = score;
        entryNames[index] = name;
        return true;
    }

    /**
     * Reads the format written by toBytes: a count, count pairs of name and score, then userText.
     * A null stream leaves the current state untouched, and any read error resets the table to
     * empty.
     */
    public void readState(DataInputStream in) {
        try {
            if (in != null) {
                entryCount = in.readInt();
                for (int i = 0; i < entryCount; i++) {
                    entryNames[i] = in.readUTF();
                    entryValues[i] = in.readInt();
                }
                userText = in.readUTF();
            }
        } catch (Exception e) {
            resetEntries();
        }
    }

    /**
     * Returns null if writing fails; the layout must stay in step with readState.
     */
    public byte[] toBytes() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(entryCount);
            for (int i = 0; i < entryCount; i++) {
                dos.writeUTF(entryNames[i]);
                dos.writeInt(entryValues[i]);
            }
            dos.writeUTF(userText != null ? userText : "");
            return baos.toByteArray();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Expects a header holding an entry count and then pairs of UTF key and absolute byte offset.
     * It picks the first key that is a prefix of locale, or the last key if none matches. pos
     * counts bytes consumed: 4 for the count, then per key its 2-byte length, key.length() bytes
     * and a 4-byte offset, which matches the UTF encoding only for single-byte keys.
     */
    public void loadStrings(String file, String locale) throws IOException {
        DataInputStream s = new DataInputStream(getClass().getResourceAsStream(file));
        try {
            int n = s.readInt();
            int i = 0;
            int pos = 4;
            String key;
            int offset;
            do {
                key = s.readUTF();
                offset = s.readInt();
                pos += 4 + key.length() + 2;
            } while (++i < n && !locale.startsWith(key));
            // Skips ahead to the chosen section, which holds a string count, an unused int, and
            // then count pairs of unused int and UTF string.
            s.readFully(new byte[offset - pos]);
            int count = s.readInt();
            s.readInt();

            // Slot 0 is left null and strings fill indexes 1 to count.
            strings = new String[count + 1];
            for (int j = 0; j < count; j++) {
                s.readInt();
                strings[j + 1] = s.readUTF();
            }
        } finally {
            s.close();
        }
    }

    /**
     * Tries the full locale first, then only its language part, then the default file, and passes
     * the full locale for key matching each time. Example: "en_US" tries /sr_en_US.ini, then
     * /sr_en.ini, then /sr.ini.
     */
    void loadLocalizedStrings() {
        String loc;
        if ((loc = System.getProperty("microedition.locale")) == null)
            loc = "";
        try {
            loadStrings("/sr_" + loc + ".ini", loc);
            return;
        } catch (Exception e) {
            int i = loc.indexOf("_");
            if (i != -1) {
                try {
                    loadStrings("/sr_" + loc.substring(0, i) + ".ini", loc);
                    return;
                } catch (Exception e2) {
                }
            }
            try {
                loadStrings("/sr.ini", loc);
            } catch (Exception e3) {
            }
        }
    }

    public void initApp() {
        loadLocalizedStrings();

        stateStoreName = strings[40] + "RSHS7";
        dataStoreName = strings[40] + "RSAD8";

        setResourcePath("/res.raw");

        // Loads persisted state only while the table has not yet been allocated.
        if (entryNames == null)
            loadState();
    }

    public void putSetting(String key, String value, boolean save) {
        if (value == null)
            settings.remove(key);
        else {
            settings.put(key, value);
        }
        if (save)
            saveSettings();
    }

    public String getSetting(String key) {
        return (String) settings.get(key);
    }

    public byte[] readRecord(String s) {
        // Record store names are limited to 32 characters in RMS, so longer names are cut to fit.
        if (s.length() > 32)
            s = s.substring(0, 32);

        try {
            // Opening with false throws if the store does not exist; the catch turns that case
            // into a null result.
            RecordStore rs = RecordStore.openRecordStore(s, false);
            RecordEnumeration re = rs.enumerateRecords(null, null, false);
            if (re.hasNextElement()) {
                byte[] data = re.nextRecord();
                rs.closeRecordStore();
                return data;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return null;
    }

    public DataInputStream openRecordStream(String name) {
        byte[] rec = readRecord(name);
        return rec != null ? new DataInputStream(new ByteArrayInputStream(rec)) : null;
    }

    protected void loadState() {
        createInputBox();

        readState(openRecordStream(stateStoreName));

        try {
            DataInputStream in = openRecordStream(dataStoreName);
            if (in != null) {
                int n = in.readInt();
                for (int i = 0; i < n; i++)
                    settings.put(in.readUTF(), in.readUTF());
            }
        } catch (Exception e) {
        }
    }

    public void saveState(byte[] data) {
        writeRecord(stateStoreName, data);
    }

    /**
     * Keeps exactly one record per store. The new record is added before the old one is deleted,
     * so a failed add leaves the previous data in place.
     */
    public void writeRecord(String s, byte[] data) {
        if (s.length() > 32)
            s = s.substring(0, 32);
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(s, true);
            int oldId = -1;
            if (rs.getNumRecords() > 0) {
                RecordEnumeration re = rs.enumerateRecords(null, null, false);
                oldId = re.nextRecordId();
                re.destroy();
            }
            rs.addRecord(data, 0, data.length);
            if (oldId != -1)
                rs.deleteRecord(oldId);
            rs.closeRecordStore();
            storeFailed = false;
        } catch (Exception e) {
            storeFailed = true;
            try {
                if (rs != null)
                    rs.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
        }
    }

    public void saveSettings() {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            dos.writeInt(settings.size());
            if (!settings.isEmpty()) {
                // Both enumerations walk the same unmodified Hashtable, so each key is written
                // next to its own value.
                Enumeration it = settings.keys();
                Enumeration it2 = settings.elements();
                while (it.hasMoreElements()) {
                    dos.writeUTF((String) it.nextElement());
                    dos.writeUTF((String) it2.nextElement());
                }
            }
            writeRecord(dataStoreName, baos.toByteArray());
        } catch (Exception e) {
        }
    }

    public void showAlert(String text) {
        alert = new Alert(strings[24], text, null, null);
        alert.setTimeout(60000);
        showScreen(alert);
    }

    /**
     * Treats strings[0] as the allowed number of days; a null value disables the check and a
     * non-numeric value counts as expired. The TS record holds the time of the last check and the
     * total time spent so far. Each call adds the time since the last check and stores the new
     * values. Example: last check 1000, now 4000 and spent 500 give a new spent of 3500. With 7
     * days the limit is 604,800,000 ms.
     */
    protected boolean isTrialExpired() {
        String daysStr = strings[0];

        if (daysStr == null)
            return false;

        int days;
        try {
            days = Integer.parseInt(daysStr);
        } catch (NumberFormatException e) {
            return true;
        }

        long curTime = System.currentTimeMillis();
        long startTime = curTime, spent = 0;
        DataInputStream in = openRecordStream(strings[40] + "TS");
        try {
            if (in != null) {
                startTime = in.readLong();
                spent = in.readLong();
            }
        } catch (Exception e) {
            startTime = curTime;
        }
        spent += Math.max(0, curTime - startTime);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(baos);
            out.writeLong(curTime);
            out.writeLong(spent);
        } catch (Exception e) {
        }
        writeRecord(strings[40] + "TS", baos.toByteArray());

        // A stored time later than now means the clock went back, which also counts as expired.
        return startTime > curTime || spent > 86400000L * days;
    }

    // Return false to stop the game
    protected boolean checkAndShowNotice() {
        display = Display.getDisplay(this);

        String msg = null;
        // Called before storeFailed is read, so the TS write it performs also decides whether the
        // store warning shows.
        if (isTrialExpired())
            msg = strings[0];
        else if (storeFailed)
            msg = strings[25];

        exitCommand = new Command(strings[10], Command.CANCEL, 10);

        if (msg != null) {
            // Does not replace a Form that is already showing, so the notice is not stacked on
            // repeated starts.
            if (!(display.getCurrent() instanceof Form)) {
                Form note = new Form(strings[15]);
                note.append(msg);
                note.setCommandListener(this);
                note.addCommand(exitCommand);
                display.setCurrent(note);
            }
            return false;
        }
        return true;
    }

    public static byte[] readResourceBytes(String name) {
        try {
            // Looks up the resource through the String class, so the name should be an absolute
            // path. A missing resource ends in the catch and returns null.
            DataInputStream in = new DataInputStream(name.getClass().getResourceAsStream(name));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int n;
            while ((n = in.read()) != -1)
                baos.write(n);
            in.close();
            return baos.toByteArray();
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Reads a 4-byte length followed by exactly that many bytes.
     */
    public static byte[] readLengthPrefixed(Object obj, String file) {
        try {
            DataInputStream in = new DataInputStream(obj.getClass().getResourceAsStream(file));
            int size = in.readInt();
            System.gc();
            byte[] b = new byte[size];
            in.readFully(b);
            in.close();
            return b;
        } catch (Throwable e) {
        }
        return null;
    }

    public int getSelectedFlag() {
        return selectedFlag;
    }

    public static void setResourcePath(String file) {
        clearResourceCache();
        resourcePath = file;
        // The cached array keeps the table and data but not the length prefix, which is why
        // findResourceStream skips that int only when it streams straight from the file.
        resourceBytes = readLengthPrefixed(file, file);
    }

    public static void clearResourceCache() {
        resourceBytes = null;
        System.gc();
    }

    public static InputStream findResourceStream(int requiredId) {
        try {
            DataInputStream in;
            if (resourceBytes != null) {
                in = new DataInputStream(new ByteArrayInputStream(resourceBytes));
            } else {
                in = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));
                in.readInt();
            }
            // Table layout: one count byte, then 10-byte entries of id, flag, int pos and int
            // size, followed by the data area. If no entry matches before the last one, the result
            // is null.
            int n = in.read() & 0x0ff;
            for (int i = 0, id, flag, pos, size; ; ) {
                id = in.readByte() & 0x0ff;
                flag = in.readByte() & 0x0ff;
                pos = in.readInt();
                size = in.readInt();
                if (++i >= n || requiredId == id) {
                    if (requiredId != id) {
                        in.close();
                        return null;
                    }
                    // After i entries have been read, skipping the remaining (n - i) * 10 table
                    // bytes plus pos leaves the stream at the start of that entry's data.
                    for (int k = pos + (n - i) * 10; k > 0 && in.read() != -1; k--)
                        ;
                    recordLength = size;
                    selectedFlag = flag;
                    return in;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Synchronized because it writes the static selectedFlag and reads the static recordLength set
     * by findResourceStream.
     */
    public static synchronized byte[] readResourceEntry(int requiredId) {
        try {
            if (resourceBytes != null) {
                int n = resourceBytes[0] & 0x0ff;
                for (int i = 0, j = 1, id, flag, pos, size; ; j += 10) {
                    id = resourceBytes[j] & 0x0ff;
                    flag = resourceBytes[j + 1] & 0x0ff;
                    pos = ((resourceBytes[j + 2] & 0xff) << 24)
                            | ((resourceBytes[j + 3] & 0xff) << 16)
                            | ((resourceBytes[j + 4] & 0xff) << 8)
                            | (resourceBytes[j + 5] & 0xff);
                    size = ((resourceBytes[j + 6] & 0xff) << 24)
                            | ((resourceBytes[j + 7] & 0xff) << 16)
                            | ((resourceBytes[j + 8] & 0xff) << 8)
                            | (resourceBytes[j + 9] & 0xff);
                    if (++i >= n || requiredId == id) {
                        if (requiredId != id)
                            return null;

                        selectedFlag = flag;

                        // data offsets are relative to the end of the current table entry
                        byte[] result = new byte[size];
                        // j + 10 + (n - i) * 10 always equals 1 + 10 * n, the end of the table, so
                        // pos is counted from the first data byte. Example: with n = 3 and the
                        // second entry matched, j = 11 and i = 2, giving 11 + 10 + 10 = 31.
                        System.arraycopy(resourceBytes, j + 10 + pos + (n - i) * 10, result, 0, size);
                        return result;
                    }
                }
            }

            // A null stream for an unknown id throws at readFully, and the catch then returns
            // null.
            DataInputStream in = (DataInputStream) findResourceStream(requiredId);
            byte[] result = new byte[recordLength];
            in.readFully(result);
            in.close();

            return result;
        } catch (Exception e) {
        }
        return null;
    }

    public static int nextRandom(int scale) {
        randomSeed = (randomSeed * 1091289595L + 2542161L) & ~0L;
        // Takes bits 16 to 31 of the seed (0 to 65535) and scales them into 0 to scale - 1 for a
        // positive scale. Example: 32768 with scale 10 gives 5.
        return (int) (((randomSeed >> 16) & 0xffffL) * scale / 0x10000L);
    }

    protected void createInputBox() {
        inputBox = new TextBox(strings[19], userText, 12, 0);
        okCommand = new Command(strings[21], Command.OK, 0);
        inputBox.addCommand(okCommand);
        backCommand = new Command(strings[22], Command.BACK, 0);
        inputBox.addCommand(backCommand);
        inputBox.setCommandListener(this);

        // loadState relies on this reset to allocate the entry arrays before readState fills them.
        resetEntries();
    }

    public boolean showInputAndWait(Alert next) {
        inputResult = 0;
        inputBox.setString(userText != null ? userText : "");
        Display display = Display.getDisplay(this);
        if (next != null)
            display.setCurrent(next, inputBox);
        else
            showScreen(inputBox);

        try {
            // Must run on a thread other than the one that delivers commandAction; otherwise
            // inputResult never changes and the loop never ends.
            while (inputResult == 0)
                Thread.sleep(250);
        } catch (Exception e) {
            return false;
        }
        // Returns true for 1 (Done) or 2 (OK) and false for 3 (Back).
        return inputResult < 3;
    }

    public void handleCommandEvent(Command cmd, Displayable disp) {
        if (cmd == doneCommand || cmd == okCommand) {
            userText = truncateName(inputBox.getString());
            // A name shorter than 3 characters shows an alert and leaves inputResult at 0, so the
            // waiting loop keeps polling.
            if (userText.length() < 3) {
                showScreen(new Alert(strings[2], strings[23], null, null));
            } else if (cmd == okCommand)
                inputResult = 2;
            else
                inputResult = 1;
        } else if (cmd == backCommand) {
            inputResult = 3;
        } else if (cmd == exitCommand) {
            try {
                destroyApp(true);
                notifyDestroyed();
            } catch (Exception e) {}
        } else
            handleCommand(cmd, disp);
    }

    public void startApp() {
        // A controller that already exists means this is a resume, so only the controller is
        // notified.
        if (controller != null) {
            controller.showNotify();
        } else {
            initApp();

            firstStart = true;
            try {
                controller = createController();
            } catch (Exception e) {
                return;
            }
            // Stops start-up when a trial or storage notice is showing; that screen's exit command
            // then ends the app.
            if (!checkAndShowNotice())
                return;

            controller.prepare();

            if (firstStart)
                showSoundChoice();
            else
                controller.begin();
        }
    }

    private void showSoundChoice() {
        // The choice is offered only when sound or music is enabled; otherwise the controller
        // begins at once.
        if (soundOn || musicOn) {
            soundList = new List(strings[4], List.IMPLICIT, new String[]{strings[8], strings[9]}, null);
            soundList.setCommandListener(this);
            soundListDone = false;
            display.setCurrent(soundList);
        } else {
            controller.begin();
        }
    }

    public void commandAction(Command cmd, Displayable disp) {
        handleCommandEvent(cmd, disp);

        // While the sound list is pending, the next command of any kind closes it. Item 0 means
        // play with sound.
        if (!soundListDone) {
            soundListDone = true;

            boolean withSound = soundList.isSelected(0);
            soundList = null;

            if (!withSound) {
                boolean[] options = controller.getOptionStates();
                // Turns off only the first option reported by the controller and keeps the others.
                options[0] = false;
                controller.applyOptions(options);
            }

            controller.begin();
        }
    }

    public void pauseApp() {
        if (controller != null)
            controller.suspend();
        notifyPaused();
    }

    public void destroyApp(boolean unconditional) {
        if (controller != null) {
            controller.suspend();
            controller.release();
        }
        notifyDestroyed();
    }

    public void showScreen(Displayable disp) {
        // Before the controller exists, calls to this method change nothing on the display.
        if (controller != null)
            controller.setDisplay(disp);
    }

    public GameCanvas createController() throws IOException {
        return new GameCanvas(this);
    }
}
