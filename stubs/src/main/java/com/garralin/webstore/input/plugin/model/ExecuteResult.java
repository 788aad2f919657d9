package com.garralin.webstore.input.plugin.model;

/**
 * Stand-in for the platform's result of a plug-in step: {@code new ExecuteResult()} is a success,
 * {@code new ExecuteResult(msg)} a failure with that message.
 */
public class ExecuteResult {
    private boolean success = true;
    private String errorMessage;

    public ExecuteResult() {
    }

    public ExecuteResult(String errorMessage) {
        this.success = false;
        this.errorMessage = errorMessage;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
