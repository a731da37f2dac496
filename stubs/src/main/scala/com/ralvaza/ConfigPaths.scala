// Stand-in for the maker's library (ConfigPaths): files are looked up in the process's working folder.
package com.ralvaza

import java.io.File

object ConfigPaths {
  def fileInWorkingDir(name: String): File = new File(System.getProperty("user.dir"), name)
}
