package com.fenlefen.precipitate;

import com.fenlefen.config.ConfigContext;

/**
 * The older name of a {@link ConfigContext}, which modules of the older generation
 * ({@code com.fenlefen.dwe.LoadableModule}) are configured from.
 */
public interface SolutionPack extends ConfigContext {
}
