package expo.modules.pingflownet

// Name of the shared preferences file used as the network cache.
private const val PREFS = "pingflow_net_cache"

// Request code for the system "add network" dialog.
private const val REQUEST_ADD_NETWORK = 4711
