/*
 * Reads CPU and memory facts from Linux procfs and sysfs through static helpers. Core count comes
 * from listing sysfs entries. Frequencies come from running cat in a subprocess or reading scaling
 * files, and usage comes from two /proc/stat samples taken sample_fre milliseconds apart. The
 * instance Start and Stop pair creates and drops one InfoThread, which the shown code runs with no
 * callback. HttpUrlGet is a separate helper that returns an HTTP body as a UTF-8 string,
 * decompressing it when the server sends gzip.
 */
package com.brarario.android.media;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class MediaSysInfo {

    /**
     * InfoThread.run calls Start before each sleep and End after it, and ignores both return
     * values.
     */
    protected interface SysInfoCallback {
        public boolean Start();
        public boolean End();
    }

    /**
     * Loops Start, sleep, End on the callback until Stop() clears _run.
     */
    protected class InfoThread extends Thread implements Runnable {

        /**
         * A sleep of zero or below keeps the 200 ms default.
         */
        public InfoThread(int sleep) {

            if (sleep > 0) {
                _sleepTime = sleep;
            }
        }

        @Override
        public void run() {

            System.out.println("SystemInfo Thread start...!");
            // The flag is read once per pass, so after Stop the thread still finishes its current
            // sleep and End call before it exits.
            while (_run) {
                if (_callback != null) {
                    _callback.Start();
                }
                try {
                    Thread.sleep(_sleepTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (_callback != null) {
                    _callback.End();
                }
            }
            System.out.println("SystemInfo Thread stop...!");
        }

        /**
         * The callback is replaced even when the thread is already running. A Thread can be
         * started only once, which is why MediaSysInfo.Stop discards the thread and Start builds a
         * new one.
         */
        public boolean Start(SysInfoCallback callback) {

            _callback = callback;
            if (!_run) {
                _run = true;
                start();
                return true;
            } else {
                return false;
            }
        }

        /**
         * Only clears the flag: it neither interrupts nor joins, and it always returns true.
         */
        public boolean Stop() {

            if (_run) {
                _run = false;
            }
            return true;
        }

        /**
         * Volatile so that the write in Stop, made on another thread, is seen by the loop in run.
         */
        protected volatile boolean _run = false;
        protected int _sleepTime = 200;
        protected SysInfoCallback _callback = null;
    }

    public MediaSysInfo() {

        Init();
    }

    /**
     * The constructor ignores the return value.
     */
    private boolean Init() {

        _infoThread = null;
        _bRun = false;
        return false;
    }

    private boolean UnInit() {

        return false;
    }

    // CPU个数
    public static int GetNumCores() {

        // Pattern.matches needs the whole name to match, so cpufreq and cpuidle are skipped while
        // cpu0 through cpu7 count as 8.
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by a number
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }
            // Return the number of cores (virtual CPU devices)
            File[] files = dir.listFiles(new CpuFilter());
            // listFiles returns null if the directory is unreadable, and the catch then returns 1.
            return files.length;
        } catch (Exception e) {
            // Print exception
            Log.e(MediaSdk.TAG, "CPU Count: Failed.");
            e.printStackTrace();
            // Default to return 1 core
            return 1;
        }
    }

    // cpu名字
    public static String GetCpuName() {

        // Reads only the first line of /proc/cpuinfo, and returns null when the file cannot be
        // opened or read.
        try {
            FileReader fr = new FileReader("/proc/cpuinfo");
            BufferedReader br = new BufferedReader(fr);
            String text = br.readLine();
            br.close();
            // The limit of 2 keeps any later colons in the value: "Model : A:B" gives "A:B".
            String[] array = text.split(":\\s+", 2);
            return array[1];
        } catch (FileNotFoundException e) {

            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();
        }
        return null;
    }

    /**
     * The number of milliseconds GetUsage blocks between its two samples; it is public and
     * mutable, and the default means five seconds per call.
     */
    public static int sample_fre = 5000;

    /**
     * Runs cat on the cpuN/online file and returns true only if its whole output is exactly "1".
     */
    public static boolean IsOnline(int cpuIndex) {

        boolean ret = false;
        InputStream in = null;
        // A negative index returns false without starting a process, and an IOException also
        // leaves false.
        if (cpuIndex >= 0) {
            try {
                String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu" + cpuIndex + "/online"};
                ProcessBuilder cmd = new ProcessBuilder(args);
                Process process = cmd.start();
                in = process.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                String output = "";
                while ((line = reader.readLine()) != null) {

                    output += line;
                }
                process.destroy();

                if (output.equals("1")) {

                    ret = true;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return ret;
    }

    // 最大频率
    public static int GetMaxCpuFreq(int cpuIndex) {

        // Returns MHz, or 0 for a negative index, for empty output or after an IOException.
        int max_fre = 0;
        if (cpuIndex >= 0) {
            InputStream in = null;
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu" + cpuIndex + "/cpufreq/cpuinfo_max_freq"};
            // For an offline core, cpu0's maximum is read in its place.
            if (!IsOnline(cpuIndex)) {
                args[1] = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
            }
            try {
                ProcessBuilder cmd = new ProcessBuilder(args);
                Process process = cmd.start();
                in = process.getInputStream();
                // The output is read in 24-byte chunks, and each chunk is appended whole.
                byte[] re = new byte[24];
                String result = "";
                boolean find = false;
                while (in.read(re) != -1) {

                    result += new String(re);
                    find = true;
                }
                process.destroy();
                if (find) {

                    // The kernel reports kHz; dividing by 1000 gives MHz, for example
                    // 1800000 becomes 1800. Raw byte chunks are appended whole, so stale buffer
                    // bytes may make parseInt throw NumberFormatException, which is not caught.
                    max_fre = Integer.parseInt(result.trim()) / 1000;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return max_fre;
    }

    // 最小频率
    public static int GetMinCpuFreq(int cpuIndex) {

        // Works like GetMaxCpuFreq on the min file and falls back to cpu0 the same way; for
        // example 300000 kHz gives 300.
        int min_fre = 0;
        if (cpuIndex >= 0) {

            InputStream in = null;
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu" + cpuIndex + "/cpufreq/cpuinfo_min_freq"};
            if (!IsOnline(cpuIndex)) {

                args[1] = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_min_freq";
            }
            try {
                ProcessBuilder cmd = new ProcessBuilder(args);
                Process process = cmd.start();
                in = process.getInputStream();
                byte[] re = new byte[24];
                String result = "";
                boolean find = false;
                while (in.read(re) != -1) {
                    result += new String(re);
                    find = true;
                }
                process.destroy();
                if (find) {
                    min_fre = Integer.parseInt(result.trim()) / 1000;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return min_fre;
    }

    // 当前频率
    public static int GetCurCpuFreq(int cpuIndex) {

        int cur_fre = 0;
        if (cpuIndex >= 0) {

            BufferedReader br = null;
            // Unlike the max and min readers, an offline core gives 0 and does not fall back to
            // cpu0.
            if (IsOnline(cpuIndex)) {
                try {
                    // Reads the sysfs file directly rather than through cat.
                    FileReader fr = new FileReader("/sys/devices/system/cpu/cpu" + cpuIndex + "/cpufreq/scaling_cur_freq");
                    br = new BufferedReader(fr);
                    String text = br.readLine();

                    if (text != null) {
                        // Integer division truncates: 1401600 kHz gives 1401 MHz.
                        cur_fre = Integer.parseInt(text.trim()) / 1000;
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return 0;
                } catch (IOException e) {
                    e.printStackTrace();
                    return 0;
                }
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return cur_fre;
    }

    public static Map<String, Long> GetCPUData(int index) {

        Map<String, Long> data = new HashMap<String, Long>();
        ArrayList<Long> list = new ArrayList<Long>();
        String cpuCompare = "cpu";
        // An index of -1 keeps plain "cpu", which matches the aggregate line at the top of
        // /proc/stat. Because contains is used and the first match wins, "cpu1" stops at the cpu1
        // line before it can reach cpu10.
        if (-1 != index) {
            cpuCompare += index;
        }
        boolean find = false;

        try {

            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/stat")), 1000);
            String load = "";
            while ((load = reader.readLine()) != null) {

                if (load.contains(cpuCompare)) {

                    break;
                } else {

                    load = "";
                }
            }
            reader.close();
            if (load != null && !load.equals("")) {

                // The aggregate line has two spaces after its label, so split on a single space
                // leaves an empty field, which the loop drops.
                String[] temp = load.split(" ");
                // skip the leading "cpuN" label and blank fields
                for (int i = 1; i < temp.length; i++) {

                    if (!temp[i].trim().equals("")) {

                        list.add(Long.parseLong(temp[i]));
                    }
                }
                // At least four numbers are needed so that index 3, the idle count, exists;
                // otherwise both results stay 0.
                find = list.size() > 3;
            }
        } catch (IOException ex) {
            Log.e(MediaSdk.TAG, "IOException" + ex.toString());
        }

        long total_time = 0;
        long idle_time = 0;

        if (find) {

            for (int i = 0; i < list.size(); i++) {
                // Every field is summed: 10 0 5 85 gives a total of 100 and an idle count of 85.
                total_time += list.get(i);
            }
            // index 3 is idle
            idle_time = list.get(3);
        }
        // Both keys are always present, holding zeros when no line matched or the read failed.
        data.put("total_time", total_time);
        data.put("idle", idle_time);
        return data;
    }

    // CPU使用率
    static public double GetUsage(int cpuIndex) {

        // Blocks the caller for sample_fre ms. Example: an idle delta of 400 and a total delta of
        // 500 give (500 - 400) / 500 = 0.2, returned as 20.0. A zero total delta leaves 0.
        double usage = 0;
        try {

            // get CPU data N millisecond
            Map<String, Long> start_data = GetCPUData(cpuIndex);
            long idle_start = start_data.get("idle");
            long total_start = start_data.get("total_time");
            Thread.sleep(sample_fre);
            // get CPU data N millisecond next
            Map<String, Long> end_data = GetCPUData(cpuIndex);
            long idle_end = end_data.get("idle");
            long total_end = end_data.get("total_time");

            double idle = idle_end - idle_start;
            double total = total_end - total_start;
            // usage %
            if (total != 0) {

                usage = (total - idle) / total;
                usage = Math.abs(usage * 100);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Round-trips through "#.00" with a point as the decimal separator, which parseDouble reads.
        DecimalFormat df = new DecimalFormat("#.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
        // DecimalFormat rounds half-even by default, so 33.333 becomes "33.33" and 0 becomes
        // ".00", which parseDouble reads as 0.0.
        usage = Double.parseDouble(df.format(usage));
        return usage;
    }

    /**
     * Logs each line of /proc/meminfo and returns nothing; an IOException is silently dropped.
     */
    public static void GetTotalMemory() {

        String memInfoPath = "/proc/meminfo";// 系统内存信息文件

        String line;
        BufferedReader reader = null;
        try {

            FileReader fr = new FileReader(memInfoPath);
            reader = new BufferedReader(fr, 8192);
            while ((line = reader.readLine()) != null) {

                Log.i(MediaSdk.TAG, "---" + line);
            }
        } catch (IOException e) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts one sampling thread with no callback, which only sleeps until Stop().
     */
    public boolean Start() {

        // Calling Start again while running changes nothing and returns true.
        if (_bRun) {

            return true;
        }
        if (_infoThread == null) {

            _infoThread = new InfoThread(5000);
            _infoThread.Start(null);
        }
        _bRun = true;
        return true;
    }

    /**
     * Ends the sampling thread and forgets it; returns false when none runs.
     */
    public boolean Stop() {

        if (!_bRun) {

            return false;
        }
        if (_bRun && _infoThread != null) {

            // The old thread may keep sleeping for up to 5 s after this returns, and a later Start
            // creates another thread alongside it.
            _infoThread.Stop();
            _infoThread = null;
        }
        _bRun = false;
        return true;
    }

    public static void Test() {

        // Runs on the calling thread, and each GetUsage call sleeps sample_fre, so 8 cores take at
        // least 40 s at the default.
        int cpuCount = GetNumCores();
        int cpuIndex = 0;
        while (cpuIndex < cpuCount) {

            double usage = GetUsage(cpuIndex);
            int maxFreq = GetMaxCpuFreq(cpuIndex);
            int minFreq = GetMinCpuFreq(cpuIndex);
            int currentFreq = GetCurCpuFreq(cpuIndex);
            boolean isOnline = IsOnline(cpuIndex);
            String log = "cpuIndex usage=" + usage + ", MaxFreq=" + maxFreq + ", MinFreq=" + minFreq + ", CurrentFreq=" + currentFreq + ", IsOnline=" + isOnline;
            System.out.print(log);
            Log.e(MediaSdk.TAG, log + "\n");
            cpuIndex++;
        }
    }

    /**
     * Returns the body decoded as UTF-8, or "" for any status other than 200 or on any exception.
     */
    public static String HttpUrlGet(String urlString) {

        HttpURLConnection urlConnection = null;
        ByteArrayOutputStream os = null;
        InputStream is = null;
        try {

            URL url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(false);
            urlConnection.setDoInput(true);
            // Redirects are not followed, so a 301 or 302 response returns "".
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestProperty("User-Agent", "MediaSdk");
            urlConnection.setRequestProperty("Accept", "*/*");
            urlConnection.setRequestProperty("Accept-Encoding", "*/*");
            int resCode = urlConnection.getResponseCode();
            String contentEncoding = urlConnection.getContentEncoding();
            if (contentEncoding == null) {
                contentEncoding = "";
            }
            // Lower-casing lets "GZIP" match the check below.
            contentEncoding = contentEncoding.trim().toLowerCase(Locale.getDefault());
            if (resCode != 200) {
                Log.e(MediaSdk.TAG, "HttpUrlGet failed : code=" + resCode);
                return "";
            }
            is = urlConnection.getInputStream();
            // Only gzip is decompressed; any other encoding is returned as its raw bytes decoded
            // as UTF-8.
            if (contentEncoding.equals("gzip")) {
                is = new GZIPInputStream(is);
            }
            os = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024 * 4];
            while (true) {
                int len = is.read(buffer);
                if (len == -1) {
                    break;
                }
                os.write(buffer, 0, len);
            }
            return os.toString("UTF-8");
        } catch (Exception ex) {
            Log.e(MediaSdk.TAG, "HttpUrlGet failed exception : " + ex.getMessage());
            return "";
        } finally {
            // Runs on every return path, including the non-200 one; errors from closing the
            // streams are ignored.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Set by Start and cleared by Stop, so at most one thread is tracked at a time.
     */
    protected InfoThread _infoThread = null;
    private boolean _bRun = false;
}
