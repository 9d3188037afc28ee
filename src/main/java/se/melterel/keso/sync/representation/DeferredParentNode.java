package se.melterel.keso.sync.representation;

/**
 * A parent node built while parsing. A node that can trigger has a listener registered under its
 * name; started records that the listener's start was called.
 */
/* package private */class DeferredParentNode extends ParentNode {

    private final boolean canTrigger;

    private boolean started;

    public DeferredParentNode(String name, boolean canTrigger) {
        super(name);
        this.canTrigger = canTrigger;
    }

    public boolean canTrigger() {
        return canTrigger;
    }

    public boolean isStarted() {
        return started;
    }

    public void started() {
        started = true;
    }
}
