/*
 * Bundles success, failure and cancellation callbacks into one listener type.
 */
package app.tasks;

interface CompositeTaskListener<TResult>
    extends OnSuccessListener<TResult>, OnFailureListener, OnCanceledListener {}
