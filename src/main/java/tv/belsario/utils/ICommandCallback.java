/*
 * Receives either a result or a BelsarioError from a Command.
 */
package tv.belsario.utils;

public interface ICommandCallback<T> {

    void onSuccess(T result);

    void onFailure(BelsarioError error);
}
