#!/usr/bin/env python3
"""Stand-in for a GSM modem on a serial port, not a real modem: it opens a pseudo-terminal,
links PORT to it and answers AT commands in PDU mode, printing each SMS it takes.

Usage: python3 stubs/modem.py PORT [SIM_PIN]
"""
import os
import pty
import sys
import tty

port = sys.argv[1]
pin = sys.argv[2] if len(sys.argv) > 2 else None
master, slave = pty.openpty()  # the slave end stays open, so the port can be opened and closed again
tty.setraw(slave)
if os.path.lexists(port):
    os.remove(port)
os.symlink(os.ttyname(slave), port)


def decode(pdu):
    """Returns the receiver and the UCS2 text of an SMS-SUBMIT PDU that has no validity period."""
    data = bytes.fromhex(pdu)
    i = data[0] + 3  # past the SMSC information, first octet and message reference
    digits, kind = data[i], data[i + 1]
    octets = (digits + 1) // 2
    number = ''.join('%X%X' % (b & 15, b >> 4) for b in data[i + 2:i + 2 + octets])[:digits]
    i += 2 + octets + 2  # past the number, protocol identifier and data coding scheme
    return ('+' if kind == 0x91 else '') + number, data[i + 1:i + 1 + data[i]].decode('utf-16-be')


def answer(*lines):
    os.write(master, ''.join('\r\n%s\r\n' % line for line in lines).encode())


entered, reference, taking_pdu, buffer = pin is None, 0, False, b''
while True:
    buffer += os.read(master, 1024)
    while (b'\x1a' if taking_pdu else b'\r') in buffer:
        line, buffer = buffer.split(b'\x1a' if taking_pdu else b'\r', 1)
        line = line.decode('ascii', 'replace').strip()
        if taking_pdu:
            taking_pdu = False
            reference += 1
            print('SMS to %s: %s' % decode(line), flush=True)
            answer('+CMGS: %d' % reference, 'OK')
        elif line in ('AT', 'AT+CMGF=0'):
            answer('OK')
        elif line == 'AT+CPIN?':
            answer('+CPIN: ' + ('READY' if entered else 'SIM PIN'), 'OK')
        elif line.startswith('AT+CPIN='):
            entered = entered or line[8:] == pin
            answer('OK' if line[8:] == pin else 'ERROR')
        elif line.startswith('AT+CMGS='):
            taking_pdu = True
            os.write(master, b'\r\n> ')
        elif line:
            answer('ERROR')
