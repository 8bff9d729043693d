package co.alrorio;

public final class Manifest {

    /**
     * Name of the app-specific C2D_MESSAGE permission, scoped under the co.alrorio package.
     */
    public final static class permission {
        public static final String C2D_MESSAGE = "co.alrorio.permission.C2D_MESSAGE";
    }
}
