/*
 * Holds the three counters reported in a voice's details: expressions, listens and shouts. Each is
 * a plain int, so a counter that is never set reads as 0.
 */
package co.alrorio.rest.models.voice.details;

public class Count {

    private int expressions;
    private int listens;
    private int shouts;

    public int getListens() {
        return listens;
    }

    public void setListens(int listens) {
        this.listens = listens;
    }

    public int getShouts() {
        return shouts;
    }

    public void setShouts(int shouts) {
        this.shouts = shouts;
    }

    public int getExpressions() {
        return expressions;
    }

    public void setExpressions(int expressions) {
        this.expressions = expressions;
    }
}
