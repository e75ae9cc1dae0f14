#!/usr/bin/env python3
"""Stand-in for the desktop host program (not the real host; Python 3, standard library only).

It plays the host's part for the tablet client:
- Stream port (default 127.0.0.1:8999), in BroadcastServer's wire format: each packet is
  [4-byte big-endian length = 4 + metaLen + payloadLen][4-byte big-endian metaLen][metadata][payload].
  A new client first gets a metadata-only packet holding the SPS and PPS (Annex B, start codes)
  for the chosen size, then one frame per 1/fps: an IDR slice NAL once a second (its packet carries
  the SPS/PPS metadata again), P slice NALs in between. The SPS is real (Exp-Golomb coded,
  Baseline profile, frame cropping when the size is not a multiple of 16); the slice data after
  each slice header is filler, so a real decoder shows nothing useful.
- It reads what the client writes on the stream connection (ClientHello, DisplayModeRequest,
  little-endian) and prints it.
- Input port (default 9200): prints each 18-byte little-endian input message
  (type u8, x f32, y f32, button u8, scrollX f32, scrollY f32).
Every client is served on its own thread, so a new client is served after one disconnects.

    python3 stubs/host/host.py --width 1280 --height 720 --fps 30
"""
import argparse
import functools
import socketserver
import struct
import threading
import time

log = functools.partial(print, flush=True)
START = b"\x00\x00\x00\x01"
MODES = {0: "Mirror", 1: "Extend"}
POSITIONS = {0: "LeftOf", 1: "RightOf", 2: "Above", 3: "Below"}
TRANSPORTS = {0: "Wifi"}
INPUT_TYPES = {0: "move", 1: "down", 2: "up", 3: "scroll"}
# (level_idc, max frame size in macroblocks, max macroblocks per second), H.264 Table A-1.
LEVELS = [(30, 1620, 40500), (31, 3600, 108000), (32, 5120, 216000), (40, 8192, 245760),
          (42, 8704, 522240), (50, 22080, 589824), (51, 36864, 983040), (52, 36864, 2073600)]


class BitWriter:
    """Writes bits most significant first; ue/se are Exp-Golomb codes."""

    def __init__(self):
        self.bits = []

    def u(self, n, value):
        self.bits += [(value >> (n - 1 - i)) & 1 for i in range(n)]

    def ue(self, value):
        # value + 1 in binary, behind one leading zero per bit after its first: 3 -> 00100.
        n = (value + 1).bit_length()
        self.u(n - 1, 0)
        self.u(n, value + 1)

    def se(self, value):
        self.ue(2 * value - 1 if value > 0 else -2 * value)

    def rbsp(self):
        """The bits with rbsp_trailing_bits (a 1, then zeros to the byte boundary), as bytes."""
        bits = self.bits + [1] + [0] * (-(len(self.bits) + 1) % 8)
        return bytes(int("".join(map(str, bits[i:i + 8])), 2) for i in range(0, len(bits), 8))


def nal(header, rbsp):
    """A NAL unit: its header byte, then the RBSP with emulation prevention bytes inserted."""
    out, zeros = bytearray([header]), 0
    for b in rbsp:
        if zeros >= 2 and b <= 3:
            out.append(3)
            zeros = 0
        out.append(b)
        zeros = zeros + 1 if b == 0 else 0
    return bytes(out)


def sps(width, height, fps):
    mbw, mbh = (width + 15) // 16, (height + 15) // 16
    level = next((l for l, fs, mbps in LEVELS if mbw * mbh <= fs and mbw * mbh * fps <= mbps), 52)
    w = BitWriter()
    w.u(8, 66)        # profile_idc: Baseline
    w.u(8, 0xC0)      # constraint_set0 and set1: Constrained Baseline
    w.u(8, level)     # level_idc
    w.ue(0)           # seq_parameter_set_id
    w.ue(0)           # log2_max_frame_num_minus4: frame_num has 4 bits
    w.ue(2)           # pic_order_cnt_type 2: output order is decoding order
    w.ue(1)           # max_num_ref_frames
    w.u(1, 0)         # gaps_in_frame_num_value_allowed_flag
    w.ue(mbw - 1)     # pic_width_in_mbs_minus1
    w.ue(mbh - 1)     # pic_height_in_map_units_minus1
    w.u(1, 1)         # frame_mbs_only_flag
    w.u(1, 1)         # direct_8x8_inference_flag
    # 4:2:0 crops in units of 2 pixels, from the right and bottom edges.
    crop_right, crop_bottom = (mbw * 16 - width) // 2, (mbh * 16 - height) // 2
    w.u(1, 1 if crop_right or crop_bottom else 0)  # frame_cropping_flag
    if crop_right or crop_bottom:
        for offset in (0, crop_right, 0, crop_bottom):  # left, right, top, bottom
            w.ue(offset)
    w.u(1, 0)         # vui_parameters_present_flag
    return nal(0x67, w.rbsp())  # nal_ref_idc 3, type 7


def pps():
    w = BitWriter()
    w.ue(0)           # pic_parameter_set_id
    w.ue(0)           # seq_parameter_set_id
    w.u(1, 0)         # entropy_coding_mode_flag: CAVLC
    w.u(1, 0)         # bottom_field_pic_order_in_frame_present_flag
    w.ue(0)           # num_slice_groups_minus1
    w.ue(0)           # num_ref_idx_l0_default_active_minus1
    w.ue(0)           # num_ref_idx_l1_default_active_minus1
    w.u(1, 0)         # weighted_pred_flag
    w.u(2, 0)         # weighted_bipred_idc
    w.se(0)           # pic_init_qp_minus26
    w.se(0)           # pic_init_qs_minus26
    w.se(0)           # chroma_qp_index_offset
    w.u(1, 1)         # deblocking_filter_control_present_flag
    w.u(1, 0)         # constrained_intra_pred_flag
    w.u(1, 0)         # redundant_pic_cnt_present_flag
    return nal(0x68, w.rbsp())  # nal_ref_idc 3, type 8


def slice_nal(idr, frame_num, idr_pic_id, filler_size):
    """A slice NAL with a real slice header and filler in place of slice data."""
    w = BitWriter()
    w.ue(0)                      # first_mb_in_slice
    w.ue(7 if idr else 5)        # slice_type: all I / all P
    w.ue(0)                      # pic_parameter_set_id
    w.u(4, frame_num % 16)       # frame_num
    if idr:
        w.ue(idr_pic_id % 65536)  # idr_pic_id
        w.u(1, 0)                # no_output_of_prior_pics_flag
        w.u(1, 0)                # long_term_reference_flag
    else:
        w.u(1, 0)                # num_ref_idx_active_override_flag
        w.u(1, 0)                # ref_pic_list_modification_flag_l0
        w.u(1, 0)                # adaptive_ref_pic_marking_mode_flag
    w.se(0)                      # slice_qp_delta
    w.ue(1)                      # disable_deblocking_filter_idc: off
    return nal(0x65 if idr else 0x41, w.rbsp() + b"\xaa" * filler_size)  # types 5 and 1


def packet(metadata, payload):
    return struct.pack(">II", 4 + len(metadata) + len(payload), len(metadata)) + metadata + payload


def read_exact(f, n):
    data = f.read(n)
    if len(data) < n:
        raise EOFError
    return data


def u8(f):
    return read_exact(f, 1)[0]


def u16(f):
    return struct.unpack("<H", read_exact(f, 2))[0]


def string(f):
    return read_exact(f, u16(f)).decode("utf-8", "replace")


def read_control(f, peer):
    """Prints the messages the client writes on the stream connection until it closes."""
    try:
        while True:
            kind = u8(f)
            if kind == 0x01:  # ClientHello
                device, os_name, app = string(f), string(f), string(f)
                decoders = [string(f) for _ in range(u16(f))]
                renderers = [string(f) for _ in range(u16(f))]
                max_fps, max_w, max_h = u16(f), u16(f), u16(f)
                transport, multipath = u8(f), u8(f)
                cert = string(f) if u8(f) else None
                pin = u8(f)
                mode, pref_w, pref_h, position = u8(f), u16(f), u16(f), u8(f)
                log(f"hello from {peer}: device={device} os={os_name!r} app={app}\n"
                    f"  mode={MODES.get(mode, mode)} position={POSITIONS.get(position, position)}"
                    f" preferred={pref_w}x{pref_h}\n"
                    f"  decoders={decoders} renderers={renderers} max={max_w}x{max_h}@{max_fps}\n"
                    f"  transport={TRANSPORTS.get(transport, transport)} multipath={multipath}"
                    f" certificate={cert} pinRequired={pin}")
            elif kind == 0x06:  # DisplayModeRequest
                mode, pref_w, pref_h, position = u8(f), u16(f), u16(f), u8(f)
                log(f"display mode request from {peer}: mode={MODES.get(mode, mode)}"
                    f" position={POSITIONS.get(position, position)} preferred={pref_w}x{pref_h}")
            else:
                log(f"unknown control message kind 0x{kind:02x} from {peer}; not reading further")
                return
    except (EOFError, OSError, ValueError):
        pass


class StreamHandler(socketserver.BaseRequestHandler):
    def handle(self):
        args, peer = self.server.args, "%s:%d" % self.client_address
        log(f"stream: {peer} connected, sending {args.width}x{args.height}@{args.fps}")
        threading.Thread(target=read_control, args=(self.request.makefile("rb"), peer), daemon=True).start()
        metadata = START + sps(args.width, args.height, args.fps) + START + pps()
        pixels, frame, next_at = args.width * args.height, 0, time.monotonic()
        try:
            self.request.sendall(packet(metadata, b""))
            while True:
                # One IDR a second; frame_num counts from 0 at each IDR.
                index = frame % args.fps
                idr = index == 0
                payload = START + slice_nal(idr, index, frame // args.fps, pixels // (20 if idr else 200))
                self.request.sendall(packet(metadata if idr else b"", payload))
                frame += 1
                next_at += 1 / args.fps
                time.sleep(max(0.0, next_at - time.monotonic()))
        except OSError as e:
            log(f"stream: {peer} disconnected after {frame} frames ({e.__class__.__name__})")


class InputHandler(socketserver.BaseRequestHandler):
    def handle(self):
        peer, f = "%s:%d" % self.client_address, self.request.makefile("rb")
        log(f"input: {peer} connected")
        while len(message := f.read(18)) == 18:
            kind, x, y, button, scroll_x, scroll_y = struct.unpack("<BffBff", message)
            log(f"input: {INPUT_TYPES.get(kind, kind)} x={x:.4f} y={y:.4f} button={button}"
                f" scroll=({scroll_x:.2f}, {scroll_y:.2f})")
        log(f"input: {peer} disconnected")


class Server(socketserver.ThreadingTCPServer):
    allow_reuse_address = True
    daemon_threads = True


def main():
    parser = argparse.ArgumentParser(description="Stand-in host: serves a synthetic H.264 stream and prints input.")
    parser.add_argument("--width", type=int, default=1280)
    parser.add_argument("--height", type=int, default=720)
    parser.add_argument("--fps", type=int, default=30)
    parser.add_argument("--bind", default="127.0.0.1")
    parser.add_argument("--stream-port", type=int, default=8999)
    parser.add_argument("--input-port", type=int, default=9200)
    args = parser.parse_args()
    if args.width % 2 or args.height % 2 or args.fps < 1:
        parser.error("width and height must be even (4:2:0 crops in steps of 2) and fps at least 1")
    stream = Server((args.bind, args.stream_port), StreamHandler)
    stream.args = args
    inputs = Server((args.bind, args.input_port), InputHandler)
    for server in (stream, inputs):
        threading.Thread(target=server.serve_forever, daemon=True).start()
    log(f"host stub: stream on {args.bind}:{args.stream_port}, input on {args.bind}:{args.input_port}")
    try:
        threading.Event().wait()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
