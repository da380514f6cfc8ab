package id.norlavan.lagubalioffline;

/**
 * Start-up work for the application, run from AndromoApplication.onCreate once the application
 * context is set. This app configures no optional services, so there is nothing to do.
 */
final class AppSetup {
    /**
     * Holds static start-up code only and is never instantiated.
     */
    private AppSetup() {
    }

    static void init() {
    }
}
