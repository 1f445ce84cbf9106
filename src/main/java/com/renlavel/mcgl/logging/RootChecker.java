/*
 * Decides root from the lines ShellExecutor returns for its su check, so everything except the
 * result count lives in ShellExecutor.
 */
package com.renlavel.mcgl.logging;

import android.content.Context;

import java.util.ArrayList;

public class RootChecker {

    /**
     * Rooted when "which su" starts and prints a path. A command that cannot start means no su.
     */
    public boolean isRooted(final Context context) {
        ArrayList<String> output = new ShellExecutor().runCommand(ShellExecutor.ShellCommand.check_su_binary);
        return output != null && !output.isEmpty();
    }

}
