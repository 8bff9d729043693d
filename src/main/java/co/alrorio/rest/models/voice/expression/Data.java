package co.alrorio.rest.models.voice.expression;

import co.alrorio.rest.models.voice.details.Expression;

import java.util.List;

/**
 * Expression payload: a message, or the voice's expressions after the reaction, most first.
 */
public class Data {
    private String message;
    private List<Expression> expressions;

    public String getMessage() {
        return message;
    }

    public List<Expression> getExpressions() {
        return expressions;
    }
}
