/*
 * Saves a question's text as a UTF-16 file named after the question number and the current time,
 * inside a folder named Config.appName on drive c or e, using FileConnection. setQuestion must be
 * called before export. export picks the drive from Config.storageDrive and returns 1 for drive c,
 * 2 for any other drive, or -1 on failure. When the drive is not yet known, exportWithFallback
 * tries c and then e and stores the outcome in Config.storageDrive for later calls.
 */
package prilavel.com;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class QuestionExporter {
    private int questionNumber;
    private String content;

    public final void setQuestion(String content, int questionNumber) {
        this.content = content;
        this.questionNumber = questionNumber;
    }

    /**
     * The codes are 0 = drive not yet chosen, -1 = known to fail, 1 = c and 2 = e.
     */
    public final byte export() {
        if (Config.storageDrive == 0) {
            return exportWithFallback();
        }

        if (Config.storageDrive == -1) {
            // An earlier failure is remembered, so no retry is made.
            return -1;
        }

        String shortDir;
        if (Config.storageDrive == 1) {
            shortDir = "c";
        } else if (Config.storageDrive == 2) {
            shortDir = "e";
        } else {
            // Any other drive code gives an empty drive letter, and writeFile then reports 2.
            shortDir = "";
        }

        FileConnection dir = null;
        try {
            // The folder is opened, created if missing and closed before the file itself is
            // written.
            dir = (FileConnection) Connector.open(
                    new StringBuffer().append("file:///").append(shortDir).append(":/")
                            .append(Config.appName).append("/").toString(), Connector.READ_WRITE);
            if (!dir.exists()) {
                dir.mkdir();
            }
            dir.close();
            // The result of writeFile is returned as is, so a failed write gives -1 here too.
            return writeFile(shortDir);
        } catch (Exception exception) {
            exception.printStackTrace();

            try {
                dir.close();
            } catch (Exception exception2) {
                exception2.printStackTrace();
            }
        }
        return -1;
    }

    // Tries drive c first, then drive e, and remembers which one worked.
    private byte exportWithFallback() {
        FileConnection dir = null;
        byte result;
        try {
            dir = (FileConnection) Connector.open(
                    new StringBuffer().append("file:///c:/").append(Config.appName).append("/").toString(), Connector.READ_WRITE);
            if (!dir.exists()) {
                dir.mkdir();
            }
            dir.close();
            result = writeFile("c");
            if (result == -1) {
                // Throwing moves a failed write on drive c into the same path as a failed open, so
                // drive e is tried next.
                throw new IOException("drive c could not be written");
            }
            // Remembering the drive lets later exports skip the probing.
            Config.storageDrive = 1;
        } catch (Exception exception) {
            exception.printStackTrace();
            try {
                // The drive c connection is closed before drive e is opened.
                if (dir != null) {
                    dir.close();
                }
                dir = (FileConnection) Connector.open(
                        new StringBuffer().append("file:///e:/").append(Config.appName).append("/").toString(), Connector.READ_WRITE);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                dir.close();
                result = writeFile("e");
                if (result == -1) {
                    throw new IOException("drive e could not be written");
                }
                Config.storageDrive = 2;
            } catch (Exception exception2) {
                exception2.printStackTrace();
                // Both drives failed. Storing -1 makes every later export return -1 at once.
                Config.storageDrive = -1;
                return -1;
            }
        }
        return result;
    }

    /**
     * Prepends zeros until the text has two characters, so 7 gives 07 and 12 stays 12. The second
     * parameter is not used.
     */
    private static String padTwoDigits(int value, int ignored) {
        String text = Integer.toString(value);
        for (int len = text.length(); len < 2; ++len) {
            text = new StringBuffer().append("0").append(text).toString();
        }
        return text;
    }

    private byte writeFile(String shortDir) {
        // Drive c gives 1; any other drive letter gives 2.
        int code = shortDir.compareTo("c") == 0 ? 1 : 2;
        FileConnection file = null;
        DataOutputStream out = null;

        try {
            int year;
            int month;
            int day;
            int hour;
            int minute;
            int second;
            int ampm;
            Calendar calendar = Calendar.getInstance();
            // The time is taken in the fixed GMT+3:30 zone, not the device's own zone.
            TimeZone tz = TimeZone.getTimeZone("GMT+3:30");
            calendar.setTimeZone(tz);
            Date now = new Date();
            calendar.setTime(now);
            // MONTH is zero-based and HOUR is the twelve-hour hour.
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
            hour = calendar.get(Calendar.HOUR);
            minute = calendar.get(Calendar.MINUTE);
            second = calendar.get(Calendar.SECOND);
            ampm = calendar.get(Calendar.AM_PM);
            // HOUR runs from 0 to 11, so adding 12 after noon gives a 24-hour value: 3 PM becomes
            // 15, and midnight stays 0.
            if (ampm == Calendar.PM) {
                hour += 12;
            }
            if (minute >= 60) {
                minute -= 60;
                ++hour;
            }
            if (hour >= 24) {
                hour -= 24;
            }

            // The stamp is the year, the month (1-based), the day, a dash, then two-digit hours,
            // minutes and seconds. The file name is Question, the number, an underscore, the stamp
            // and .txt.
            StringBuffer stamp = new StringBuffer();
            stamp.append(year);
            stamp.append(padTwoDigits(month + 1, 2));
            stamp.append(padTwoDigits(day, 2));
            stamp.append("-");
            stamp.append(padTwoDigits(hour, 2));
            stamp.append(padTwoDigits(minute, 2));
            stamp.append(padTwoDigits(second, 2));

            file = (FileConnection) Connector.open(
                    new StringBuffer().append("file:///").append(shortDir).append(":/")
                            .append(Config.appName).append("/")
                            .append("Question").append(questionNumber).append("_")
                            .append(stamp).append(".txt").toString(), Connector.READ_WRITE);
            // A file with the same name is deleted so the new one starts empty.
            if (file.exists()) {
                file.delete();
            }

            file.create();
            out = file.openDataOutputStream();
            // -257 written as a short is 0xFEFF, the UTF-16 big-endian byte order mark. writeChars
            // then writes each character as two bytes, high byte first, to match.
            out.writeShort(-257);
            out.writeChars(content);
            out.close();
            file.close();
            return (byte) code;
        } catch (Exception exception) {
            // Whatever was opened is closed, and -1 tells the caller that the write failed.
            exception.printStackTrace();
            try {
                if (out != null) {
                    out.close();
                }
                if (file != null) {
                    file.close();
                }
            } catch (Exception closeError) {
                closeError.printStackTrace();
            }
            return -1;
        }
    }
}
