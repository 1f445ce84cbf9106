package com.renlavel.mcgl.logging;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class ShellExecutor {
    static private String logTag = ShellExecutor.class.getName();
    /**
     * use this enumerator to set different commands
     */
    public static enum ShellCommand {

        /**
         * Runs "which su" directly as a process, not through a shell.
         */
        check_su_binary(new String[]{"/system/xbin/which", "su"});

        String[] commandLine;

        ShellCommand(final String[] command) {
            this.commandLine = command;
        }
    }

    /**
     * method to run commands using an enum from above
     *
     * @param command the command to run
     * @return the lines of output, or null if the command could not be started
     */
    public ArrayList<String> runCommand(final ShellCommand command) {
        // An empty list means the command started but printed nothing.
        ArrayList<String> output = new ArrayList<>();

        BufferedReader reader = null;

        // start the process, set the command
        Process process = null;
        try {
            // Null is returned only when exec itself fails.
            process = Runtime.getRuntime().exec(command.commandLine);
        } catch (Exception e) {
            // if we cant run the command at all return null;
            return null;
        }

        // this reader will read the input from the command we just ran
        reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

        String line = "";

        // Only standard output is read. A read error is printed and the lines read so far are
        // returned.
        try {
            while ((line = reader.readLine()) != null) {
                Log.d(logTag, "--> Line received: " + line);
                output.add(line);
            }
            reader.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d(logTag, "--> Full response was: " + output);

        return output;
    }
}
