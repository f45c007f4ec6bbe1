// Stand-in for the crash-reporting service's reporting kit (a hosted crash reporter that cannot
// be had here): a plain object handed to the stand-in CrashReporter.
package unnamed;

public class ReportingKit {
}
