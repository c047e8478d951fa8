// Stand-in for the VPN engine module: the remote service handle (the app only names the type).
package com.pelvarel.vpn.service.remote

interface IRemoteService
