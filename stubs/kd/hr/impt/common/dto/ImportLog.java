// Stand-in of the host platform: the messages of an import, each about some rows of a sheet.
package kd.hr.impt.common.dto;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLog {
    private final List<Map<String, Object>> rowLogs = new ArrayList<>();

    public synchronized void writeRowLog(String sheetName, int startIndex, int endIndex, String message) {
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("sheet", sheetName);
        log.put("startIndex", startIndex);
        log.put("endIndex", endIndex);
        log.put("message", message);
        rowLogs.add(log);
    }

    /** The messages in the order they were written. */
    public synchronized List<Map<String, Object>> getRowLogs() {
        return new ArrayList<>(rowLogs);
    }
}
