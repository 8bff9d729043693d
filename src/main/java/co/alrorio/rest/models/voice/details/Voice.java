package co.alrorio.rest.models.voice.details;

import java.util.List;

/**
 * A voice with its shouts, its expressions (most first) and the user's own reaction. Each is null
 * when the server leaves it out.
 */
public class Voice extends co.alrorio.rest.models.voice.list.Voice {
    private List<Shout> shouts;
    private List<Expression> expressions;
    private Felt felt;

    public List<Shout> getShouts() {
        return shouts;
    }

    public void setShouts(List<Shout> shouts) {
        this.shouts = shouts;
    }

    public List<Expression> getExpressions() {
        return expressions;
    }

    public void setExpressions(List<Expression> expressions) {
        this.expressions = expressions;
    }

    public Felt getFelt() {
        return felt;
    }

    public void setFelt(Felt felt) {
        this.felt = felt;
    }
}
