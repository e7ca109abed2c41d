// Stand-in for Play services' OnSuccessListener: called with a task's result.
package unnamed;

public interface SuccessListener<T> {
    void onSuccess(T result);
}
