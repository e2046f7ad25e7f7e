"""Stand-in for the STBT portal, on this machine only (127.0.0.1). The real portal commands
set-top-box test machines, which are not here. This one keeps the test pack's git repository,
serves the automated-run page and the REST calls the runner makes, and runs each job's tests with
python3 and the stand-in stbt module (stubs/stbt.py), with no device behind them.

Start: python3 stubs/portal.py <port> <state folder>"""
import datetime
import html
import json
import os
import re
import subprocess
import sys
import tarfile
import tempfile
import threading
import uuid
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

STUBS = os.path.dirname(os.path.abspath(__file__))
PORT, STATE = int(sys.argv[1]), os.path.abspath(sys.argv[2])
REPO = os.path.join(STATE, "test-pack.git")
RESULTS = os.path.join(STATE, "results")
REMOTE_CONTROLS = ["roku"]
RUN_ONE_TEST = "import runpy, sys; runpy.run_path(sys.argv[1])[sys.argv[2]]()"
jobs = []
results = {}

PAGE = """<!DOCTYPE html>
<html><head><title>Automated run</title></head><body>
<select id="branch-selector">%s</select>
<select name="tests" multiple size="10">%s</select>
<input name="category">
<select name="remote-controls">%s</select>
<button id="stop" style="display:none">Stop</button>
<script>
setInterval(function () {
	fetch("/api/v1/jobs").then(function (r) { return r.json(); }).then(function (jobs) {
		var running = jobs.some(function (job) { return job.running; });
		document.getElementById("stop").style.display = running ? "" : "none";
	});
}, 500);
</script>
</body></html>"""


def git(*args):
    return subprocess.run(["git", "-C", REPO] + list(args), capture_output=True, check=True).stdout.decode()


def options(values, labels=None):
    return "".join('<option value="%s" label="%s">%s</option>' % (html.escape(v), html.escape(l), html.escape(l))
                   for v, l in zip(values, labels or values))


def page():
    branches = [line.split() for line in git("for-each-ref", "--format=%(refname:short) %(objectname)", "refs/heads").splitlines()]
    tests = set()
    for branch, commit in branches:
        for path in git("ls-tree", "--name-only", commit, "tests/").splitlines():
            if path.endswith(".py"):
                tests.update(path + "::" + name for name in re.findall(r"^def (test_\w+)", git("show", commit + ":" + path), re.M))
    labels = ["%s (%s)" % (branch, commit) for branch, commit in branches]
    return PAGE % (options(labels), options(sorted(tests)), options(REMOTE_CONTROLS))


def run_job(job):
    try:
        with tempfile.TemporaryDirectory() as pack:
            git("archive", "--output", os.path.join(pack, "pack.tar"), job["test_pack_revision"])
            tarfile.open(os.path.join(pack, "pack.tar")).extractall(pack)
            for number, test_case in enumerate(job["test_cases"], 1):
                result_id = "%s-%d" % (job["job_uid"], number)
                folder = os.path.join(RESULTS, result_id.strip("/"))
                os.makedirs(folder)
                path, function = test_case.split("::")
                test = subprocess.Popen([sys.executable, "-c", RUN_ONE_TEST, os.path.join(pack, path), function], cwd=folder,
                                        env=dict(os.environ, PYTHONPATH=os.pathsep.join([STUBS, pack]), PYTHONUNBUFFERED="1"),
                                        stdout=subprocess.PIPE, stderr=subprocess.STDOUT, text=True)
                with open(os.path.join(folder, "stdout.log"), "w") as log:
                    for line in test.stdout:
                        log.write(datetime.datetime.now(datetime.timezone.utc).isoformat(timespec="microseconds") + ": " + line)
                test.wait()
                open(os.path.join(folder, "video.webm"), "wb").close()  # no device, so nothing is recorded
                results[job["job_uid"]].append({"test_case": test_case, "result_id": result_id})
    finally:
        job["running"] = False


class Portal(BaseHTTPRequestHandler):
    def reply(self, body, kind="application/json"):
        if not isinstance(body, bytes):
            body = json.dumps(body, indent=1).encode()
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        job = re.fullmatch(r"/api/v1/jobs(/.+)/results", self.path)
        artifact = re.fullmatch(r"/api/v1/result/([^/]+)/artifacts(?:/([^/]+))?", self.path)
        folder = artifact and os.path.join(RESULTS, artifact[1])
        if self.path == "/app/":
            self.reply(page().encode(), "text/html")
        elif self.path == "/api/v1/jobs":
            self.reply(jobs)
        elif job and job[1] in results:
            self.reply(results[job[1]])
        elif artifact and artifact[2] and os.path.isfile(os.path.join(folder, artifact[2])):
            with open(os.path.join(folder, artifact[2]), "rb") as f:
                self.reply(f.read(), "application/octet-stream")
        elif artifact and not artifact[2] and os.path.isdir(folder):
            self.reply({name: {"size": os.path.getsize(os.path.join(folder, name))} for name in sorted(os.listdir(folder))})
        else:
            self.send_error(404)

    def do_POST(self):
        if self.path != "/api/v1/run_tests":
            return self.send_error(404)
        job = json.loads(self.rfile.read(int(self.headers["Content-Length"])))
        job = {"job_uid": "/" + uuid.uuid4().hex[:12], "running": True, "test_pack_revision": job["test_pack_revision"],
               "test_cases": job["test_cases"], "remote_control": job["remote_control"]}
        jobs.append(job)
        results[job["job_uid"]] = []
        threading.Thread(target=run_job, args=(job,)).start()
        self.reply({"job_uid": job["job_uid"]})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    if not os.path.isdir(REPO):
        subprocess.run(["git", "init", "--bare", "-q", REPO], check=True)
    ThreadingHTTPServer(("127.0.0.1", PORT), Portal).serve_forever()
