#!/usr/bin/env bash
# A LAN on this machine for the module stand-in (stubs/IpSwitchModule.java); needs root.
# The program and the module each need UDP 30303 on their own address, so each gets a network
# namespace of its own, joined by a veth pair in 10.77.0.0/24:
#   ipsw-pc   10.77.0.1  the program; this machine's host name maps to 10.77.0.1 there
#   ipsw-mod  10.77.0.2  the stand-in, logging to /tmp/ipsw-module.log, uploads in /tmp/ipsw-uploads
# Usage: stubs/lan.sh up | down
set -eu
here=$(cd "$(dirname "$0")" && pwd)
pidfile=/tmp/ipsw-module.pid

case "${1:-}" in
up)
    ip netns add ipsw-pc
    ip netns add ipsw-mod
    ip link add ipsw0 netns ipsw-pc type veth peer name ipsw1 netns ipsw-mod
    ip -n ipsw-pc addr add 10.77.0.1/24 brd 10.77.0.255 dev ipsw0
    ip -n ipsw-mod addr add 10.77.0.2/24 brd 10.77.0.255 dev ipsw1
    for ns in ipsw-pc ipsw-mod; do
        ip -n $ns link set lo up
    done
    ip -n ipsw-pc link set ipsw0 up
    ip -n ipsw-mod link set ipsw1 up
    # the program's own-address filter and subnet checks look up this machine's host name
    mkdir -p /etc/netns/ipsw-pc
    printf '127.0.0.1 localhost\n10.77.0.1 %s\n' "$(hostname)" > /etc/netns/ipsw-pc/hosts
    ip netns exec ipsw-mod java "$here/IpSwitchModule.java" 10.77.0.2 /tmp/ipsw-uploads > /tmp/ipsw-module.log 2>&1 &
    echo $! > $pidfile
    echo "module stand-in at 10.77.0.2 (pid $(cat $pidfile)), log /tmp/ipsw-module.log"
    echo "start the program with: ip netns exec ipsw-pc java -DdiscoveryIP=10.77.0.255 -jar target/calvibex-1.0.jar"
    ;;
down)
    if [ -f $pidfile ]; then
        kill "$(cat $pidfile)" 2>/dev/null || true
        rm -f $pidfile
    fi
    ip netns del ipsw-pc 2>/dev/null || true
    ip netns del ipsw-mod 2>/dev/null || true
    rm -rf /etc/netns/ipsw-pc
    ;;
*)
    echo "usage: $0 up|down" >&2
    exit 2
    ;;
esac
