// Stand-in for com.mukesh.countrypicker.Country (country picker library): a country's ISO code,
// English name and flag drawable (one placeholder flag for all).
package com.mukesh.countrypicker

class Country(val code: String, val name: String, val flag: Int)
