/*
 * Asynchronous operations to add, update, list and delete dependents and fetch the user id;
 * results arrive through a NetworkResponseHandler, not a return value.
 */
package com.beltenex.baby.regapi;

import java.util.List;

public interface ProfileAPI {

    void addDependents(List<Dependent> dependents, NetworkResponseHandler handler);
    void updateDependents(List<Dependent> dependents, NetworkResponseHandler handler);
    void getDependents(NetworkResponseHandler handler);
    void getUserId(NetworkResponseHandler handler);
    void deleteDependents(List<String> dependentIds, NetworkResponseHandler handler);
}
