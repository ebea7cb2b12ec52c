/*
 * Declares no methods; MRGServiceApiImpl implements it.
 */
package ru.pelraro.mrgservice.internal.api;

public interface MRGServiceApi {
}
