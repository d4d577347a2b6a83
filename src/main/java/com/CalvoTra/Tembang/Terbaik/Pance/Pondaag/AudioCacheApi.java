package com.CalvoTra.Tembang.Terbaik.Pance.Pondaag;

/**
 * The audio cache as the screens hold it; AudioCacheService implements it. The screens call the
 * bound service itself, so nothing is declared here.
 */
public interface AudioCacheApi {
}
