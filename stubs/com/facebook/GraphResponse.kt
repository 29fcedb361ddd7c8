// Stand-in for com.facebook.GraphResponse (Facebook SDK, a sign-in service): passed to the /me
// callback, read by nobody.
package com.facebook

class GraphResponse
