// The app's part of the in-process API: the app home is set, then each call returns the schema
// differences of the app's metadata and its own database. Run from the repository's root folder:
//   java -cp target/dbanalyzer.jar examples/api/CompareApiExample.java
import com.zoho.dbanalyzer.mickey.DBAnalyzerComparator;
import com.zoho.dbanalyzer.model.diff.SchemaDiff;

import java.util.List;
import java.util.Set;

/**
 * Runs the three comparison calls one after another and prints what each returns: compare() with
 * no arguments, compare with the single name Sample, and compareTables with the table Employee.
 * Each call's differences are printed under a line that names the call and gives the count.
 */
public class CompareApiExample {

    public static void main(String[] args) throws Exception {
        // The path is relative, so it resolves against whatever folder the JVM was started in.
        System.setProperty("app.home", "examples/app");
        print("compare()", DBAnalyzerComparator.compare());
        print("compare([Sample])", DBAnalyzerComparator.compare(List.of("Sample")));
        print("compareTables([Employee])", DBAnalyzerComparator.compareTables(Set.of("Employee")));
    }

    /**
     * Prints the call's label and count, then each difference on its own line through its
     * toString, indented by four spaces.
     */
    private static void print(String call, List<SchemaDiff> diffs) {
        System.out.println(call + " :: " + diffs.size() + " differences");
        diffs.forEach(diff -> System.out.println("    " + diff));
    }
}
