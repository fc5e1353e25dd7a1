// Stand-in for the YLH (GDT, com.qq.e) ad SDK: written from this project's callers; there is never an ad.
package com.qq.e.comm.util

/** Why a load gave no ad. */
class AdError(val errorCode: Int, val errorMsg: String)
