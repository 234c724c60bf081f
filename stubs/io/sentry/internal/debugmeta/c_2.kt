// Stand-in for Sentry's debug meta io.sentry.internal.debugmeta.c_2, which no served artifact holds.
package io.sentry.internal.debugmeta

class c_2
