{"uploadedFiles":["recording-tape-0-0-1-a.bin","recording-tape-0-0-2-b.bin"]}
