/* Stand-in for Koin 1.x's Scope (see org.koin.core.Koin); the app declares no scoped definitions. */
package org.koin.core.scope

class Scope(val id: String)
