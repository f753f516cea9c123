/*
 * Runs a script of shell commands, read from a file or a supplied stream, and records each command
 * with a numbered header and its standard output in a result file. run() reads the script line by
 * line, skips blank and comment lines and strips one trailing semicolon. Lines that still contain
 * a semicolon go to cmdMultiExec, which feeds each piece to a single sh process. Other lines go
 * straight to Runtime.exec in cmdSingleExec. Both helpers write to the same FileOutputStream that
 * backs run()'s BufferedWriter, so the writer must be flushed before each command runs to keep
 * headers and output in order.
 */
package com.zenvarel.vsota;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class RunCmds {

    /**
     * Chunk size in bytes used when copying process output into the result file.
     */
    static final int BUFFER_SIZE = 2048;
    public static final String TAG = "RunCmds";

    /**
     * Set only by the path constructor; when non-empty, run() reads commands from this file and
     * ignores inputStream.
     */
    String cmdPath = null;
    String resultPath = null;
    /**
     * Set only by the stream constructor; run() wraps it in a reader and closes it when done.
     */
    private InputStream inputStream;

    public RunCmds(InputStream is, String resultPath){
        this.resultPath = resultPath;
        this.inputStream = is;
    }

    public RunCmds(String cmdsFilePath , String resultPath){
        this.cmdPath = cmdsFilePath;
        this.resultPath = resultPath;
    }

    public void run(){
        BufferedReader br = null;
        // Both checks return before anything is opened, so a missing result path or command source
        // creates no result file.
        if (TextUtils.isEmpty(resultPath)){
            Log.d(TAG, "resultPath is null");
            return;
        }
        if (TextUtils.isEmpty(cmdPath) && inputStream == null){
            Log.d(TAG, "command source file can't be null.");
            return;
        }

        BufferedWriter fw = null;
        int number = 0;
        try {
            // FileOutputStream replaces any existing content at resultPath rather than appending.
            FileOutputStream fos = new FileOutputStream(resultPath);
            fw = new BufferedWriter(new OutputStreamWriter(fos));
            if (!TextUtils.isEmpty(cmdPath)){
                br = new BufferedReader(new InputStreamReader(new FileInputStream(cmdPath)));
            } else {
                br = new BufferedReader(new InputStreamReader(inputStream));
            }

            String temp = null;
            while ((temp = br.readLine()) != null) {
                // skip empty lines and comment lines
                if ("".equals(temp)){
                    continue;
                }
                if (temp.startsWith("//")){
                    continue;
                }
                if (temp.startsWith("#")){
                    continue;
                }
                // Only executed lines are counted, so for the script "# note", "", "ls", "date"
                // the commands are numbered 1 and 2.
                number ++;
                // Example: "ls; pwd;" becomes "ls; pwd" and still contains ';', so it goes to
                // cmdMultiExec; "date;" becomes "date" and runs as a single command.
                if (temp.endsWith(";")){
                    temp = temp.substring(0, temp.length()-1);
                }
                fw.write("\n" + number + ". " + temp + "\n");
                // The helpers write to fos directly and bypass fw's buffer, so without this flush
                // a header could land after its command's output.
                fw.flush();
                if (temp.contains(";")) {
                    cmdMultiExec(temp, fos);
                } else {
                    cmdSingleExec(temp, fos);
                }
            }
        } catch (Exception e) {
            // Any exception here ends the loop, so the remaining commands are not run.
            Log.d(TAG, "runcmd Unexpected error:" + e.getMessage());
        } finally {
            if (br != null){
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Runtime.exec(String) splits the command on whitespace and starts no shell, so pipes,
     * redirection and variables are not interpreted. Only standard output is copied. Returns false
     * on a launch or read failure, and a launch failure's message is written to the result file.
     */
    private boolean cmdSingleExec(String cmd, FileOutputStream fos) {
        Process process = null;
        DataInputStream dataIn = null;
        Log.d(TAG, "cmdSingleExec cmd= " + cmd);
        try {
            process = Runtime.getRuntime().exec(cmd);
            dataIn = new DataInputStream(process.getInputStream());
        } catch (Exception e) {
            Log.d(TAG, "runcmd Unexpected error:" + e.getMessage());
            try {
                fos.write((e.getMessage() + "\r\n").getBytes());
                fos.flush();
            } catch (Exception e1) {
                Log.d(TAG, "occur excepton " + e1.getMessage());
            }
            return false;
        }

        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int len;
            // read returns -1 only when the process closes its standard output, so this loop waits
            // for the command to finish.
            while ((len = dataIn.read(buffer, 0, BUFFER_SIZE)) != -1) {
                fos.write(buffer, 0, len);
            }
            try {
                dataIn.close();
            } catch (Exception e) {
            }
            Log.d(TAG, "runcmd single cmd: " + cmd + " exec success!");
        } catch (Exception e) {
            Log.d(TAG, "runcmd Unexpected error:" + e.getMessage());
            return false;
        } catch (Throwable e) {
            return false;
        } finally {
            // The process is destroyed even after a read error.
            process.destroy();
        }
        return true;
    }

    /**
     * All ';'-separated pieces run in one sh process, so they share state: "cd /data; ls" lists
     * /data. Only the shell's standard output is copied into the result file.
     */
    private boolean cmdMultiExec(String cmd, FileOutputStream fos) {
        Process process = null;
        DataOutputStream dataOut = null;
        DataInputStream dataIn = null;
        Log.d(TAG, "exec cmd on cmdMultiExec, cmd= " + cmd);
        try {
            process = Runtime.getRuntime().exec("sh");
            dataOut = new DataOutputStream(process.getOutputStream());
            dataIn = new DataInputStream(process.getInputStream());
        } catch (Exception e) {
            Log.e(TAG, "runcmd Unexpected error:" + e.getMessage());
            // report the failure into the result file, as a single command does
            try {
                fos.write((e.getMessage() + "\r\n").getBytes());
                fos.flush();
            } catch (Exception e1) {
                Log.e(TAG, "occur excepton: " + e1.getMessage());
            }
            if (dataOut != null) {
                try {
                    dataOut.close();
                } catch (Exception e2) {
                }
            }
            return false;
        }

        try {
            // split drops trailing empty strings, but "a;;b" yields an empty middle piece, which
            // sends a blank line to the shell.
            String[] cmds = cmd.split(";");
            for (String cmd1 : cmds){
                // Each piece is sent as its own input line to the shell.
                dataOut.writeBytes(cmd1 + " \n");
                dataOut.flush();
            }
            // with its input closed the shell ends after the commands, so its output reads to the end
            dataOut.close();
            byte[] buffer = new byte[BUFFER_SIZE];
            int readlen;
            while ((readlen = dataIn.read(buffer, 0, BUFFER_SIZE)) != -1) {
                fos.write(buffer, 0, readlen);
            }

            dataIn.close();

            Log.d(TAG, "runcmd multi cmd: " + cmd + " exec success!");
        } catch (Exception e) {
            Log.e(TAG, "runcmd Unexpected error:" + e.getMessage());
            return false;
        } catch (Throwable e) {
            return false;
        } finally {
            process.destroy();
        }
        return true;
    }

}
