/* Stand-in for Koin 1.x's ParameterDefinition (see org.koin.core.Koin): the parameters of a request. */
package org.koin.core.parameter

typealias ParameterDefinition = () -> List<Any?>
