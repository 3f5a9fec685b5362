/*
 * Reads a UTF-8 channel list into a map from channel key to value, one whitespace-separated pair
 * per line. read opens and closes the file itself and passes each remaining line to readLine for
 * splitting. Entries go into a HashMap, so a repeated key keeps the value from its last line and
 * iteration order is unspecified.
 */
package com.prilania.cy.tool;

import com.prilania.cy.tool.model.Pair;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ChannelListReader {
    public ChannelListReader(){

    }

    public Map<String, String> read(String inFile) throws IOException {
        Map<String, String> channels = new HashMap<String, String>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(inFile), "UTF-8"));

            String str = null;
            Pair<String, String> pair = null;
            // Empty lines are skipped here, before charAt(0), which would throw on them.
            while (null != (str = reader.readLine())) {
                if (str.length() == 0){
                    continue;
                }
                // A comment must start in column 0; a line with leading whitespace goes to
                // readLine, where split yields an empty first token, so its key becomes "".
                switch (str.charAt(0)){
                    case '#':// remove comment
                        continue;
                    default:
                        pair = readLine(str);
                        if(null != pair.first){
                            channels.put(pair.first, pair.second);
                        }
                }
            }
        } finally {
            if (null != reader) {
                try {
                    // A failure while closing is ignored, so the map read so far is still
                    // returned.
                    reader.close();
                } catch (IOException e) {
                }
            }
        }

        return channels;
    }

    private Pair<String, String> readLine(String line){
        // Splits at runs of whitespace. So "xiaomi 1001" gives key "xiaomi" and value "1001",
        // and so do two spaces between them. A line with no whitespace
        // throws ArrayIndexOutOfBoundsException.
        String[] arr = line.split("\\s+");
        return Pair.create(arr[0], arr[1]);
    }
}
